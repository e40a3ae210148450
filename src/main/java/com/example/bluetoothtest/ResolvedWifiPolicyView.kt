/*
 * Answers Wi-Fi policy queries by re-reading the resolved device policy on every call, looking
 * only at active entries whose component is null and checking their effects.
 */
package com.example.bluetoothtest

internal class ResolvedWifiPolicyView(private val resolved: () -> ResolvedDevicePolicy) : WifiPolicyView {
    override fun awareOff(): Boolean = resolved().active.asSequence()
        .filter { it.component == null }
        .flatMap { it.effects.asSequence() }
        .filterIsInstance<WifiAwareOff>()
        .any()

    override fun directOff(): Boolean = resolved().active.asSequence()
        .filter { it.component == null }
        .flatMap { it.effects.asSequence() }
        .filterIsInstance<WifiDirectOff>()
        .any()

    /**
     * When several entries set a limit, the smallest one wins; the result is null when none sets
     * one.
     */
    override fun maxNdp(): Int? = resolved().active.asSequence()
        .filter { it.component == null }
        .flatMap { it.effects.asSequence() }
        .filterIsInstance<WifiAwareMaxNdp>()
        .minOfOrNull { it.max }
}
