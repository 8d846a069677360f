/*
 * Combined outcome of a multi-permission request: one PermissionGrantResult per permission, plus
 * an allGranted flag that defaults to false.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class RequestPermissionsResult(
  @JsonNotNull
  open var results: UTSArray<PermissionGrantResult>,
  @JsonNotNull
  open var allGranted: Boolean = false
) : UTSObject()
