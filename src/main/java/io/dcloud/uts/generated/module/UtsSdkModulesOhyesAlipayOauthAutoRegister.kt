/*
 * Hooks the ohyesAlipayOauth module into auto-registration: registerMethods delegates to its
 * UniUTSMethodRegister, and registerComponents registers nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.ohyesAlipayOauth.UniUTSMethodRegister

// Source: uts.sdk.modules.ohyesAlipayOauth

object UtsSdkModulesOhyesAlipayOauthAutoRegister : UTSAutoRegisterEntry {
    override fun registerComponents() { }
    override fun registerMethods() {
        UniUTSMethodRegister.registerUTSMethod()
    }

}
