/*
 * Stand-in for the uni-app runtime (not served): the entry that each generated
 * io.dcloud.uts.generated.module.*AutoRegister object implements; the host loads each entry and
 * calls both members once.
 */
package io.dcloud.uts.autoregister

interface UTSAutoRegisterEntry {
    fun registerComponents()
    fun registerMethods()
}
