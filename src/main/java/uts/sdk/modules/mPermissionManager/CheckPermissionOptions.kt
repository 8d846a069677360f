/*
 * Arguments for checking a single permission: the required permission string, plus optional
 * success, fail and complete callbacks that may each be null.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CheckPermissionOptions(
  @JsonNotNull
  open var permission: String,
  open var success: ((res: PermissionCheckResult) -> Unit)? = null,
  open var fail: ((error: PermissionFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
