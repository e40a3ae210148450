package com.example.bluetoothtest

/**
 * Live capability and device-state reads from the platform; the pure logic
 * reads only these.
 */
interface WifiPlatformReader {
    /**
     * Each call is a live read, so two calls may disagree.
     */
    fun wifiEnabled(): Boolean
    fun awareAvailable(): Boolean
    /**
     * Nullable reads keep "no value" apart from 0.
     */
    fun awareFreeNdp(): Int?
    fun hasFeature(name: String): Boolean
    fun icmSupported(): Boolean
    fun charging(): Boolean
    fun batterySaver(): Boolean
    fun thermalStatus(): Int
    fun batteryPercent(): Int
    /** Hotspot/tethering is active. */
    fun hotspotActive(): Boolean
    fun characteristicsNdp(): Int?
    /** What the hardware declares it can do. */
    fun characteristics(): AwareCapsSummary?
    /** The STA leg's frequency. */
    fun staFrequencyMhz(): Int?
    fun locationEnabled(): Boolean
    fun deviceAttached(): Boolean?
    /** The live runtime-permission read. */
    fun granted(permission: String): Boolean
    /**
     * The SDK level comes through the reader, so the pure logic can be run at any level.
     */
    fun sdkInt(): Int
}
