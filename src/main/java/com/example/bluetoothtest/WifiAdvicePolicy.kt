package com.example.bluetoothtest

/**
 * The Wi-Fi advice rules: which recommendation a set of Wi-Fi switches earns, and
 * how long an answer silences the ask.
 */
object WifiAdvicePolicy {
    /** What to recommend for a given set of switches. */
    enum class Variant {
        /** Nothing is using Wi-Fi. */
        TURN_WIFI_OFF,

        /** At least one Wi-Fi switch is on. */
        KEEP_WIFI_ON,
    }

    /**
     * Which variant to show for [switches].
     */
    fun variant(switches: WifiSwitches): Variant =
        if (switches.carrier || switches.widerReach || switches.direct) {
            // Any single switch keeps Wi-Fi on; only all three off yields TURN_WIFI_OFF.
            Variant.KEEP_WIFI_ON
        } else {
            Variant.TURN_WIFI_OFF
        }

    /**
     * Whether to start the ask now. Never during a voice call. Otherwise ask when
     * no answer is recorded, when the clock has moved back before the answer, or
     * once [QUIET_MS] has passed since it.
     */
    fun shouldAsk(
        voice: Boolean,
        nowMs: Long,
        answeredAtMs: Long,
    ): Boolean =
        !voice &&
            (answeredAtMs <= 0 || nowMs < answeredAtMs || nowMs - answeredAtMs >= QUIET_MS)

    /** How long an answer silences the ask: one day. */
    const val QUIET_MS = 24L * 60 * 60 * 1000

    /** Preference key holding the last-answered wall-clock millis. */
    const val PREF_ANSWERED_AT = "wifi_advice_answered_at_ms"
}
