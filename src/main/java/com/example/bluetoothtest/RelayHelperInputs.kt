package com.example.bluetoothtest

/**
 * The facts the foreground service observes, gathered into one value so the policy is
 * a plain function that can be evaluated (and tested) directly.
 */
data class RelayHelperInputs(
    val featureOn: Boolean,
    val helpOn: Boolean,
    val rotatingIdsOn: Boolean,
    /**
     * True when this device can also produce a classic-compatible beacon. Only then is a
     * rotating-ID helper acceptable; without it the helper stays paused. Defaults to
     * false, which keeps the paused behaviour.
     */
    val rotatingCompat: Boolean = false,
    /**
     * False when this device's only participating leg is Bluetooth Classic; the helper
     * then pauses.
     */
    val leTransport: Boolean,
    /**
     * True when an active GATT family on this device blocks the helper relay; the relay
     * then pauses instead of contending for the GATT server.
     */
    val gattHelperBlocked: Boolean = false,
    val bluetoothReady: Boolean,
    val callReady: Boolean,
    val batteryPercent: Int,
    val charging: Boolean,
    val batterySaver: Boolean,
    val thermalSevere: Boolean,
    val ownActivity: Boolean,
    val screenOn: Boolean,
    /**
     * True when this device has no SEEK count-scope session, so it cannot pseudonymize
     * before beaconing; the helper then holds rather than forward.
     */
    val seekScopeBlocked: Boolean = false,
)
