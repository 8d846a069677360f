/*
 * Options for opening app settings; unlike the check and request options, the permission may be
 * null. The success callback receives a PermissionCheckResult.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uts.UTSObject

open class OpenAppSettingsOptions(
  open var permission: String? = null,
  open var success: ((res: PermissionCheckResult) -> Unit)? = null,
  open var fail: ((error: PermissionFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
