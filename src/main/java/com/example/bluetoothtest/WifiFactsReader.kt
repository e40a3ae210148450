package com.example.bluetoothtest

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

/**
 * Reads a [WifiPlatformReader], the [WifiLedger], the switches and the
 * policy view into one [WifiFacts]. With the carrier switch off only the
 * ledger, the clock and the active count are read; the rest stays at
 * neutral values.
 */
class WifiFactsReader(
    private val platform: WifiPlatformReader,
    private val ledger: WifiLedger,
    private val switches: WifiSwitchSource,
    private val policy: WifiPolicyView,
    private val awareHeld: () -> Boolean,
    private val activeCount: () -> Int,
    private val now: () -> Long,
) {
    fun read(): WifiFacts {
        val ctl = switches.read()
        // Returning here keeps every other platform, permission and policy read from running while
        // the carrier switch is off.
        if (!ctl.carrier) return switchedOffFacts(ctl)
        val sdk = platform.sdkInt()
        val held = awareHeld()
        // Unknown before API 31; while a group is held, the value recorded at attach.
        val otherClient: Boolean? = when {
            sdk < Build.VERSION_CODES.S -> null
            held -> ledger.otherClientAtAttach
            else -> platform.deviceAttached()
        }
        // The arguments are positional and many are Booleans, so swapping two of them still
        // compiles; keep this order in step with the WifiFacts constructor.
        return WifiFacts(
            sdk,
            platform.hasFeature(PackageManager.FEATURE_WIFI_AWARE),
            platform.hasFeature(PackageManager.FEATURE_WIFI_DIRECT),
            platform.awareAvailable(),
            otherClient,
            platform.icmSupported(),
            activeCount() > 0,
            platform.wifiEnabled(),
            platform.staFrequencyMhz(),
            // Location services only gate scans before API 33.
            sdk >= Build.VERSION_CODES.TIRAMISU || platform.locationEnabled(),
            sdk >= Build.VERSION_CODES.TIRAMISU && platform.granted(Manifest.permission.NEARBY_WIFI_DEVICES),
            platform.granted(Manifest.permission.ACCESS_FINE_LOCATION),
            ctl,
            platform.batteryPercent(),
            platform.charging(),
            platform.batterySaver(),
            platform.thermalStatus(),
            policy.awareOff(),
            policy.directOff(),
            ledger.pauseUntilMs,
            now(),
            ledger.directGroupActive,
            platform.hotspotActive(),
            computeFreeNdp(platform, ledger, policy),
        )
    }

    /** Carrier switch off: only the ledger, the clock and the active count get read. */
    fun switchedOffFacts(sw: WifiSwitches): WifiFacts = WifiFacts(
        platform.sdkInt(),
        false,
        false,
        false,
        null,
        false,
        activeCount() > 0,
        false,
        null,
        false,
        false,
        false,
        sw,
        100,
        false,
        false,
        0,
        false,
        false,
        ledger.pauseUntilMs,
        now(),
        ledger.directGroupActive,
        false,
        0,
    )

    /** Free Wi-Fi Aware data paths for the current platform, ledger and policy. */
    fun freeNdp(): Int = computeFreeNdp(platform, ledger, policy)

    /** The data path capacity for the current platform, ledger and policy. */
    fun capacityNdp(): Int = capacity(platform, ledger, policy)

    /** The reserved paths plus the free ones, minus the untrusted requests. */
    fun ndpCapacity(): Int = reserveCapacity(ledger, freeNdp())

    companion object {
        /**
         * The capacity minus the reserved paths, with the untrusted requests
         * added back; capped by the platform's own free count when it reports
         * one, and never below zero.
         */
        fun computeFreeNdp(
            platform: WifiPlatformReader,
            ledger: WifiLedger,
            policy: WifiPolicyView,
        ): Int {
            // Example: capacity 2, 2 reserved and 1 untrusted gives 2 - 2 + 1 = 1. A platform free
            // count of 3 gives 3 + 1 = 4, so the result is still 1. A negative result becomes 0.
            val capacity = capacity(platform, ledger, policy)
            val bySession = capacity - ledger.ndpReserved + ledger.untrustedCount
            val byAware = platform.awareFreeNdp()?.plus(ledger.untrustedCount)
            return (if (byAware != null) minOf(byAware, bySession) else bySession).coerceAtLeast(0)
        }

        // This reverses the session formula. Reserved 2, free 1 and untrusted 1 gives 2, the
        // capacity again. It differs from the capacity only when the free count was lowered by the
        // platform count or raised to 0.
        fun reserveCapacity(ledger: WifiLedger, freeNdp: Int): Int =
            ledger.ndpReserved + freeNdp - ledger.untrustedCount

        /**
         * The lowest of the platform's data path count (1 when unknown), the
         * learned cap, the policy cap and 4.
         */
        fun capacity(
            platform: WifiPlatformReader,
            ledger: WifiLedger,
            policy: WifiPolicyView,
        ): Int {
            // An unknown platform count counts as one path. A missing learned cap or policy cap
            // sets no limit. Example: Characteristics 8, no learned cap and a policy cap of 2
            // gives 2.
            val capacity = (platform.characteristicsNdp() ?: 1)
                .coerceAtMost(ledger.observedMaxNdp ?: Int.MAX_VALUE)
                .coerceAtMost(policy.maxNdp() ?: Int.MAX_VALUE)
            // A hard ceiling: whatever the inputs report, never more than 4.
            return (capacity.coerceAtMost(4))
        }
    }
}
