/*
 * Arguments for checking several permissions at once. It holds the list of permission strings,
 * plus optional callbacks where success receives a CheckPermissionsResult.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class CheckPermissionsOptions(
  @JsonNotNull
  open var permissions: UTSArray<String>,
  open var success: ((res: CheckPermissionsResult) -> Unit)? = null,
  open var fail: ((error: PermissionFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
