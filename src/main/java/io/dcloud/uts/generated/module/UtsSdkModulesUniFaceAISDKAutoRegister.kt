/*
 * Hooks the FaceAISDKCore module into auto-registration: registerMethods delegates to its
 * UniUTSMethodRegister, and registerComponents registers nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.FaceAISDKCore.UniUTSMethodRegister

// Source: uts.sdk.modules.FaceAISDKCore

object UtsSdkModulesUniFaceAISDKAutoRegister : UTSAutoRegisterEntry {
    override fun registerComponents() { }
    override fun registerMethods() {
        UniUTSMethodRegister.registerUTSMethod()
    }

}
