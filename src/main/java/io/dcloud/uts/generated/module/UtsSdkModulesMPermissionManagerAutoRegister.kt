/*
 * Hooks the mPermissionManager module into auto-registration: registerMethods delegates to its
 * UniUTSMethodRegister, and registerComponents registers nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.mPermissionManager.UniUTSMethodRegister

// Source: uts.sdk.modules.mPermissionManager

object UtsSdkModulesMPermissionManagerAutoRegister : UTSAutoRegisterEntry {
    override fun registerComponents() { }
    override fun registerMethods() {
        UniUTSMethodRegister.registerUTSMethod()
    }

}
