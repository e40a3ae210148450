package com.example.bluetoothtest

import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of live hops. Backed by a concurrent key set, so registration
 * and iteration need no explicit synchronization.
 */
internal object HopLinks {
    private val hops = ConcurrentHashMap.newKeySet<HopLink>()

    fun register(hop: HopLink) {
        hops.add(hop)
    }

    fun unregister(hop: HopLink) {
        hops.remove(hop)
    }

    fun liveCount(): Int = hops.size

    /**
     * Switches off every live hop ([HopLink.onSwitchOff] decides how).
     * The snapshot is taken before the iteration; failures are swallowed.
     */
    fun switchOffAll() {
        // The copy lets onSwitchOff unregister hops without disturbing this loop, and one failing
        // hop does not stop the rest.
        for (link in hops.toList()) {
            runCatching { link.onSwitchOff() }
        }
    }

    /** Switches off only the hops that use a direct link. */
    fun switchOffDirect() {
        // usesDirect is checked once, when the snapshot is filtered, not again before each
        // switch-off.
        for (link in hops.toList().filter { it.usesDirect() }) {
            runCatching { link.onSwitchOff() }
        }
    }
}
