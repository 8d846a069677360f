/*
 * Arguments for requesting several permissions. It holds the required list of permission strings,
 * plus optional callbacks where success receives a RequestPermissionsResult.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class RequestPermissionsOptions(
  @JsonNotNull
  open var permissions: UTSArray<String>,
  open var success: ((res: RequestPermissionsResult) -> Unit)? = null,
  open var fail: ((error: PermissionFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
