package com.example.bluetoothtest

/**
 * How starting the foreground service went on this device: the types requested, the types in
 * effect, the refusal reason if any, and the types whose permission is off.
 */
data class ForegroundServiceOutcome(
    val requestedTypes: Int,
    val effectiveTypes: Int,
    val refused: String?,
    val permissionOffTypes: Int = 0
) {
    /** Android refused something this device asked for. */
    val mismatch: Boolean get() = refused != null || requestedTypes != effectiveTypes

    /** Stable, greppable benchmark line. */
    fun benchmarkLine(): String {
        val requested = foregroundTypeLabels(requestedTypes)
        val effective = foregroundTypeLabels(effectiveTypes)
        // '|' separates fields in the benchmark line, so it is replaced inside the free-text
        // reason.
        val reason = refused?.replace('|', '/') ?: "none"
        return "BENCHMARK foreground_service: requested=$requested " +
            "| effective=$effective | refused=$reason"
    }

    /** Short developer-facing description of the outcome. */
    fun summary(): String {
        val requested = foregroundTypeLabels(requestedTypes)
        val effective = foregroundTypeLabels(effectiveTypes)
        // Without a refusal reason, a mismatch can only come from the type difference.
        val why = refused ?: "types differ"
        return "requested $requested, holds $effective: $why"
    }

    /** What the user is told about this outcome. */
    fun userNotice(): String = when {
        // 0x40: camera type, 0x80: microphone type.
        (permissionOffTypes and 0x40) != 0 &&
            (permissionOffTypes and 0x80) != 0 ->
            "Camera and microphone permissions are off. Turn them on in " +
                "Settings > Apps > SalveChat > Permissions."

        (permissionOffTypes and 0x40) != 0 ->
            "Camera permission is off. Turn it on in Settings > Apps > SalveChat > " +
                "Permissions to use the camera."

        (permissionOffTypes and 0x80) != 0 ->
            "Microphone permission is off. Turn it on in Settings > Apps > SalveChat > " +
                "Permissions to be heard."

        // Permission notices take precedence. After them, zero effective types means no type was
        // kept.
        effectiveTypes == 0 ->
            "Android did not let this session keep running in the background. Open the app and start again."

        (requestedTypes and 0xc0) !=
            (effectiveTypes and 0xc0) ->
            "Camera and microphone are unavailable while the app is in the background. Open the app to use them."

        (requestedTypes and 2) !=
            (effectiveTypes and 2) ->
            "Listening may stop when the screen is off or the app is in the background. Keep the app open."

        (requestedTypes xor effectiveTypes) ==
            8 ->
            "Nearby phones may not be found while the screen is off. Keep the app open."

        else ->
            "The background session is limited. Open the app."
    }
}
