/*
 * Wraps the list of supported permission strings, marked as a non-null field for JSON.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class GetSupportedPermissionsResult(
  @JsonNotNull
  open var permissions: UTSArray<String>
) : UTSObject()
