/*
 * Registers the m-openapp module with the UTS bridge, which dispatches calls by numeric method id.
 * Id 0 needs exactly one argument, cast to String, and forwards it to openExternalApp. Any other
 * id, or a wrong argument count, throws UTSError.
 */
package uts.sdk.modules.mOpenapp

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("m-openapp") { methodId: Number, args: Array<Any?> ->
				when {
					numberEquals(methodId, 0) -> {
						if (args.size != 1) {
							throw UTSError("openExternalApp parameters length error, got ${args.size} parameters")
						}
						openExternalApp(args[0] as String)
					}
					else -> {
						throw UTSError("methodId ${methodId.toString(10)} not found in module m-openapp")
					}
				}
			}
		}
	}
}
