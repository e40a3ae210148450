package com.example.bluetoothtest

/**
 * Resolves a call's head-of-line policy: fragmented video and speech-LED playout. Benchmark launches
 * pick it from the mode; real calls use fixed user defaults.
 */
object CallHeadOfLine {

    const val EXTRA = "test_call_head_of_line"

    enum class Mode(val value: String) {
        OFF("off"),
        GATT_DEFAULT("gatt_default"),
        ON("on");

        companion object {
            /**
             * The value is trimmed and matched case-insensitively. Null or unmatched input gives
             * null, which resolve treats as extras-driven.
             */
            fun fromValue(value: String?): Mode? =
                entries.firstOrNull { it.value.equals(value?.trim(), ignoreCase = true) }
        }
    }

    data class Policy(
        val videoFragments: Boolean,
        val speechLedRequested: Boolean,
        val speechLedNeedsFragments: Boolean,
        val source: String,
    ) {
        /** Speech-LED applies only when requested and, if it needs fragments, once they are negotiated. */
        fun speechLed(fragmentsNegotiated: Boolean): Boolean =
            speechLedRequested && (fragmentsNegotiated || !speechLedNeedsFragments)

        fun label(fragmentsNegotiated: Boolean): String =
            "source=$source | videoFragments=$videoFragments | fragmentsNegotiated=$fragmentsNegotiated | " +
                "speechLed=${speechLed(fragmentsNegotiated)}"
    }

    fun resolve(
        benchmarkLaunch: Boolean,
        gattEndpoint: Boolean,
        mode: Mode?,
        fragmentsExtra: Boolean,
        speechLedExtra: Boolean,
    ): Policy = if (!benchmarkLaunch) {
        // GATT endpoints get fragments and speech-LED; the extras can enable them elsewhere.
        val fragments = gattEndpoint || fragmentsExtra
        Policy(
            videoFragments = fragments,
            speechLedRequested = gattEndpoint || speechLedExtra,
            speechLedNeedsFragments = !speechLedExtra,
            source = "user_default",
        )
    } else when (mode) {
        // OFF disables both features regardless of the extras.
        Mode.OFF -> Policy(
            videoFragments = false,
            speechLedRequested = false,
            speechLedNeedsFragments = true,
            source = "mode_off",
        )

        // Same choices as user defaults for a GATT endpoint, but the extras are ignored and
        // speech-LED always waits for fragments.
        Mode.GATT_DEFAULT -> gattDefault(gattEndpoint, "mode_gatt_default")

        // Speech-LED still waits for negotiated fragments.
        Mode.ON -> Policy(
            videoFragments = true,
            speechLedRequested = true,
            speechLedNeedsFragments = true,
            source = "mode_on",
        )

        // No recognised mode means the extras apply directly, and speech-LED does not wait for
        // fragments.
        null -> Policy(
            videoFragments = fragmentsExtra,
            speechLedRequested = speechLedExtra,
            speechLedNeedsFragments = false,
            source = "extras",
        )
    }

    private fun gattDefault(gattEndpoint: Boolean, source: String): Policy = Policy(
        videoFragments = gattEndpoint,
        speechLedRequested = gattEndpoint,
        speechLedNeedsFragments = true,
        source = source,
    )

    /** Resolves the policy for [endpointTransport] from the current debug tunables. */
    fun current(endpointTransport: BluetoothTransportOption): Policy = resolve(
        benchmarkLaunch = DebugTunables.benchmarkLaunch,
        gattEndpoint = endpointTransport == BluetoothTransportOption.BLE_GATT,
        mode = DebugTunables.callHeadOfLineMode,
        fragmentsExtra = DebugTunables.callVideoFragments,
        speechLedExtra = DebugTunables.callSpeechLedPlayout,
    )
}
