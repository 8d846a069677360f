/*
 * Combined outcome of a multi-permission check: one PermissionCheckResult per permission, plus an
 * allGranted flag that defaults to false.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class CheckPermissionsResult(
  @JsonNotNull
  open var results: UTSArray<PermissionCheckResult>,
  @JsonNotNull
  open var allGranted: Boolean = false
) : UTSObject()
