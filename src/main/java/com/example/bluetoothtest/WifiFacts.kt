/*
 * Holds one unchanging snapshot of device radio state, covering Wi-Fi, Aware and Direct support
 * and activity, permissions, location, switches, battery, thermal status, family policy, a fault
 * pause deadline and the current time.
 */
package com.example.bluetoothtest

/**
 * As a data class, equality, hashCode and copy cover every field. The last seven fields have
 * defaults, so callers may leave them out: derivedPort and otherBluetoothMedia default to true,
 * and the others default to false.
 */
data class WifiFacts(
    val api: Int,
    val featureAware: Boolean,
    val featureDirect: Boolean,
    val awareAvailable: Boolean,
    val otherAwareClientAttached: Boolean?, // null = unknown
    val awareIcmSupported: Boolean,
    val awareAttachHeldByThisApp: Boolean,
    val wifiEnabled: Boolean,
    val staFrequencyMhz: Int?,
    val locationEnabled: Boolean,
    val permissionNearby: Boolean,
    val permissionFineLocation: Boolean,
    val switches: WifiSwitches,
    val batteryPercent: Int,
    val charging: Boolean,
    val batterySaver: Boolean,
    val thermalStatus: Int,
    val familyPolicyAwareOff: Boolean,
    val familyPolicyDirectOff: Boolean,
    val localFaultPauseUntilMs: Long,
    val nowMs: Long,
    val directGroupActive: Boolean,
    val hotspotActive: Boolean,
    val freeNdp: Int,
    // Debug flag echoes
    val debugAllow24Ghz: Boolean = false,
    val debugShareAttach: Boolean = false,
    val debugIcm: Boolean = false,
    val derivedPort: Boolean = true,
    // Local Aware on 2.4 GHz only
    val aware24GhzAlone: Boolean = false,
    // Whether other Bluetooth media is active
    val otherBluetoothMedia: Boolean = true,
    // Whether the Aware goodput guard acts
    val awareGoodputGuardActs: Boolean = false,
)
