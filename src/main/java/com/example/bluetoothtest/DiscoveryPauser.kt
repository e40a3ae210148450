/*
 * Callbacks a gate invokes with a lease key to pause or resume discovery.
 */
package com.example.bluetoothtest

interface DiscoveryPauser {
    fun pauseDiscovery(owner: String)
    fun resumeDiscovery(owner: String)
}
