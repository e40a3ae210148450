package com.example.bluetoothtest

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide registry of the live [AdaptivePhyLink]s, keyed by device address.
 */
object AdaptivePhyRegistry {
    private val links = ConcurrentHashMap<String, AdaptivePhyLink>()
    fun register(address: String, link: AdaptivePhyLink) { links[address] = link }
    /**
     * Removes only while still mapped to this link, so a newer link registered for the address
     * stays.
     */
    fun unregister(address: String, link: AdaptivePhyLink) { links.remove(address, link) }
    fun forAddress(address: String?): AdaptivePhyLink? = address?.let { links[it] }
}
