package com.example.bluetoothtest

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide record of encoders marked ineligible, keyed by encoder name.
 * The first reason recorded for an encoder is kept.
 */
object HcComponentHealth {
    private val ineligible = ConcurrentHashMap<String, String>()

    fun markIneligible(encoderName: String, reason: String) {
        // Later marks for the same encoder leave the first reason unchanged.
        ineligible.putIfAbsent(encoderName, reason)
    }

    fun isIneligible(encoderName: String): Boolean = ineligible.containsKey(encoderName)

    fun reason(encoderName: String): String? = ineligible[encoderName]

    /**
     * This is the only removal, so outside tests a mark lasts for the whole process.
     */
    internal fun clearForTest() = ineligible.clear()
}
