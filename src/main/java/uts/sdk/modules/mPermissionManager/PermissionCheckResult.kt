/*
 * Result for one checked permission: its name, a status string, and a granted flag that defaults
 * to false.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PermissionCheckResult(
  @JsonNotNull
  open var permission: String,
  @JsonNotNull
  open var status: String,
  @JsonNotNull
  open var granted: Boolean = false
) : UTSObject()
