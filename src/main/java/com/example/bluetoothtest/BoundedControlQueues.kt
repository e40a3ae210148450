package com.example.bluetoothtest

/** Caps the private-call control queue at [callCapacity] and the group-relay
 *  child control queue at [relayCapacity]. */
data class BoundedControlQueues(
    val callCapacity: Int,
    val relayCapacity: Int,
) : DevicePolicyEffect {
    /**
     * Reports both capacities exactly as given; no range check is made here.
     */
    override fun describe(): String =
        "private-call control queue capped at $callCapacity, group-relay child control queue at $relayCapacity"
}
