package com.example.bluetoothtest

/**
 * A [switch] label paired with the probe [on] that reports whether it is on.
 */
class PolicyArm(val switch: String, val on: () -> Boolean) {
    /**
     * Printing an arm shows its switch label rather than the probe lambda.
     */
    override fun toString(): String = switch
}
