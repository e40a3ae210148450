/*
 * Holds the process-wide switches, preference keys and launch-extra keys for the relayed-call
 * path, and turns launch values into route settings. The resolve functions are pure: callers pass
 * in launch values or lookup lambdas and store the results in the volatile fields, which the gate
 * functions then combine with enabled. Every gate returns false while enabled is false, and
 * rotating discovery only matters through rotatingCompat.
 */
package com.example.bluetoothtest

/** Live switches for the Design C experimental relayed-call route path. */
object RelayedCallsFeature {
    const val PREF = "experimental_relayed_calls"
    const val PREF_PROMPTED = "relayed_calls_prompted"

    // spec.benchmarkExtra equals this flag.
    const val EXTRA = "test_relayed_calls"

    @Volatile
    var enabled: Boolean = false

    val spec = FeatureSpec(
        id = "relayed_calls",
        prefKey = PREF,
        defaultEnabled = false,
        benchmarkExtra = EXTRA,
        group = "connectivity",
        phoneTest = "Design C",
    )
    // Debug launch controls.
    const val EXTRA_HELP = "test_relayed_calls_help"
    const val EXTRA_CONSENT = "test_relayed_calls_consent"
    const val EXTRA_MAX_RELAYS = "test_relayed_calls_max_relays"
    // Benchmark route controls.
    const val EXTRA_REQUIRE = "test_relayed_calls_require"
    const val EXTRA_NO_DIRECT = "test_relayed_calls_no_direct"
    const val EXTRA_HELPER_PIN = "test_relayed_calls_helper"
    const val EXTRA_NEXT_HOP_PIN = "test_relayed_calls_next_hop"

    class RouteControls(
        val requireRelays: Int = 0,
        val noDirectSightings: Boolean = false,
        val helperPin: ByteArray? = null,
        val nextHopPin: ByteArray? = null,
    )

    // A launch value in 1..4 applies only to a benchmark launch; otherwise 2.
    fun resolveMaxRelays(benchmarkLaunch: Boolean, extraValue: Int): Int =
        if (benchmarkLaunch && extraValue in 1..4) extraValue else 2

    /**
     * Outside a debug launch every extra is ignored and the defaults come back; otherwise
     * requireRelays is clamped, so 7 becomes 4 and -1 becomes 0, and a missing pin string stays
     * null while a malformed one becomes an empty array.
     */
    fun resolveRouteControls(
        debug: Boolean,
        int: (String, Int) -> Int,
        flag: (String, Boolean) -> Boolean,
        string: (String) -> String?,
    ): RouteControls = if (!debug) RouteControls() else RouteControls(
        requireRelays = int(EXTRA_REQUIRE, 0).coerceIn(0, 4),
        noDirectSightings = flag(EXTRA_NO_DIRECT, false),
        helperPin = parsePin(string(EXTRA_HELPER_PIN)),
        nextHopPin = parsePin(string(EXTRA_NEXT_HOP_PIN)),
    )

    /**
     * Pins from non-benchmark launches are dropped as null, whatever the raw text is.
     */
    fun resolvePin(benchmarkLaunch: Boolean, raw: String?): ByteArray? =
        if (benchmarkLaunch) parsePin(raw) else null

    // Null means no pin; anything but 12 hex digits yields an empty array.
    fun parsePin(raw: String?): ByteArray? {
        val hex = raw?.takeIf { it.length == 12 && it.all { c -> c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' } }
            ?: return if (raw == null) null else ByteArray(0)
        // Each pair of digits becomes one byte; for "a1b2c3d4e5f6" the first byte is 0xa1, which
        // toByte stores as -95, so values above 0x7f wrap negative.
        return ByteArray(6) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun pinLabel(pin: ByteArray?): String = when {
        pin == null -> "none"
        // An empty array is the parsePin marker for a malformed pin, kept distinct from a missing
        // one.
        pin.isEmpty() -> "invalid"
        else -> pin.joinToString("") { "%02x".format(it) }
    }

    @Volatile var helpEnabled: Boolean = true
    @Volatile var consentEnabled: Boolean = true
    @Volatile var maxRelays: Int = 2
    @Volatile var requireRelays: Int = 0
    @Volatile var noDirectSightings: Boolean = false
    @Volatile var helperPin: ByteArray? = null
    @Volatile var nextHopPin: ByteArray? = null

    // Non-contact routed sightings get a row only when listRoutedStrangers is set.
    fun showsRoutedRow(isContact: Boolean): Boolean = isContact || listRoutedStrangers

    const val PREF_HELP = "relayed_calls_help"
    const val PREF_CONSENT = "relayed_calls_consent"
    const val EXTRA_LIST_STRANGERS = "test_relayed_list_strangers"
    // Lists routed rows for non-contacts too.
    @Volatile var listRoutedStrangers: Boolean = false

    const val EXTRA_ROTATING_COMPAT = "test_relayed_rotating"
    // Lets relayed calls run alongside rotating discovery.
    @Volatile var rotatingCompat: Boolean = true

    fun rotatingActive(rotatingIdsOn: Boolean): Boolean = enabled && rotatingIdsOn && rotatingCompat

    /**
     * When rotating IDs are off, rotatingCompat is not consulted; when they are on, it must also
     * be true.
     */
    fun helperAllowed(rotatingIdsOn: Boolean): Boolean =
        enabled && helpEnabled && (!rotatingIdsOn || rotatingCompat)

    fun consentAllowed(rotatingIdsOn: Boolean): Boolean =
        enabled && consentEnabled && (!rotatingIdsOn || rotatingCompat)
}
