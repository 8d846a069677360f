/*
 * Serializable record holding Bluetooth available and enabled flags, both defaulting to false,
 * plus a state text and a numeric state code.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BluetoothDemoInfo(
  @JsonNotNull
  open var available: Boolean = false,
  @JsonNotNull
  open var enabled: Boolean = false,
  @JsonNotNull
  open var stateText: String,
  @JsonNotNull
  open var stateCode: Number
) : UTSObject()
