/*
 * Arguments for requesting a single permission: the required permission string, plus optional
 * callbacks where success receives a PermissionGrantResult.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RequestPermissionOptions(
  @JsonNotNull
  open var permission: String,
  open var success: ((res: PermissionGrantResult) -> Unit)? = null,
  open var fail: ((error: PermissionFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
