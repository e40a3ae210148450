package com.example.bluetoothtest

/**
 * Pure decision + formatting seams for benchmark setup refusals. Each refusal
 * names a specific reason and detail:
 *
 * - `raw_fixture_geometry`: the requested and effective fixture geometry
 *   disagree.
 * - `raw_fixture_encoder_size`: the fixture's own encoder rejects the
 *   declared size; no other size is substituted.
 * - `raw_fixture_encoder_rate`: the encoder rejects the declared size at the
 *   requested frame rate; no substitution.
 * - `setup_stalled`: auto-start never became startable.
 * - `encoder_unavailable`: a requested codec name that cannot be produced.
 * - `rate_control_unknown`: a rate-control name outside AUTOMATIC, CBR, VBR,
 *   CBR_FD.
 * - `rate_control_no_encoder`: no encoder to verify the bitrate mode against.
 * - `rate_control_unavailable`: the mode is known but the encoder does not
 *   offer it, with the encoder's available modes named in the line.
 */
object BenchmarkSetupRefusal {
    const val STALL_WATCHDOG_MS = 5_000L

    /**
     * This produces "BENCHMARK setup_refused: reason=R | k=v | k=v" with details in the given
     * order. A null detail value prints as "null".
     */
    fun line(reason: String, vararg details: Pair<String, Any?>): String =
        "BENCHMARK setup_refused: reason=$reason" +
            details.joinToString("") { " | ${it.first}=${it.second}" }

    fun rawFixtureGeometryLine(
        requestedWidth: Int,
        requestedHeight: Int,
        effectiveWidth: Int,
        effectiveHeight: Int,
        detail: String
    ): String = line(
        "raw_fixture_geometry",
        "requested" to "${requestedWidth}x${requestedHeight}",
        "effective" to "${effectiveWidth}x${effectiveHeight}",
        "detail" to detail
    )

    fun rawEncoderSizeLine(encoderName: String, declaredWidth: Int, declaredHeight: Int): String = line(
        "raw_fixture_encoder_size",
        "requested" to "${declaredWidth}x${declaredHeight}",
        "encoder" to encoderName,
        "detail" to "encoder does not support the declared size; no substitution"
    )

    fun rawEncoderRateLine(encoderName: String, declaredWidth: Int, declaredHeight: Int, fps: Int): String = line(
        "raw_fixture_encoder_rate",
        "requested" to "${declaredWidth}x${declaredHeight}@$fps",
        "encoder" to encoderName,
        "detail" to "encoder does not support the declared size at this frame rate; no substitution"
    )

    /**
     * Whether the auto-start watchdog should refuse. The caller does the
     * refusal side effects only when this answers true.
     */
    fun stallWatchdogShouldFire(
        autoStartPending: Boolean,
        alreadyRefused: Boolean,
        activityGone: Boolean
    ): Boolean = autoStartPending && !alreadyRefused && !activityGone

    /**
     * Refuse (with the `setup_stalled` line) when a local gate blocks
     * startability, or when the peers are ready and setup still stalled;
     * wait when only the peers' absence blocks it.
     */
    fun stallVerdict(localGatesOk: Boolean, peersReady: Boolean): StallVerdict = when {
        // A failing local gate refuses whatever the peer state, because waiting for peers cannot
        // unblock it.
        !localGatesOk -> StallVerdict.REFUSE
        // Peers are ready and local gates pass, yet setup still stalled, so waiting longer gains
        // nothing.
        peersReady -> StallVerdict.REFUSE
        else -> StallVerdict.WAIT
    }

    enum class StallVerdict { REFUSE, WAIT }

    /**
     * Unlike line(), this carries no "reason=" key. The event name itself distinguishes
     * setup_stalled from setup_waiting.
     */
    fun setupStalledLine(verdict: StallVerdict, gates: List<Pair<String, Any?>>): String {
        val event = if (verdict == StallVerdict.REFUSE) "setup_stalled" else "setup_waiting"
        val detail = if (verdict == StallVerdict.REFUSE) {
            "auto-start never became startable; no stream was started"
        } else {
            "only the peer is missing; still waiting"
        }
        // With an empty gates list the text reads "BENCHMARK event:  | detail=...", with a double
        // space.
        return "BENCHMARK $event: " +
            gates.joinToString(" | ") { "${it.first}=${it.second}" } +
            " | detail=$detail"
    }

    /**
     * Temporal layering is never fabricated: any requested schema is refused
     * by name, with the effective schema reported as none.
     */
    fun temporalLayeringRefusalLine(
        requestedSchema: String,
        encoderName: String,
        detail: String
    ): String = line(
        "temporal_layering_unsupported",
        "requested" to requestedSchema,
        "effective" to "none",
        "encoder" to encoderName,
        "detail" to TemporalLayeringReport.clean(detail)
    )

    /**
     * Whether an admitted encoder actually is the family the codec option names
     * (case-insensitive). "h265" is accepted as an HEVC alias.
     */
    fun codecMatches(
        requested: String,
        isAv1: Boolean,
        isVp9: Boolean,
        encoderName: String,
        isHevc: Boolean = false,
        isH264: Boolean = false
    ): Boolean = when (requested.lowercase()) {
        "av1" -> isAv1
        "vp9" -> isVp9 && !encoderName.equals("libvpx-vp9", ignoreCase = true)
        "libvpx" -> encoderName.equals("libvpx-vp9", ignoreCase = true)
        "h264" -> isH264
        "avc" -> isH264
        "hevc" -> isHevc
        "h265" -> isHevc
        else -> encoderName.equals(requested, ignoreCase = true)
    }

    /**
     * The requested name is the only detail, as given and without lowercasing.
     */
    fun codecRefusalLine(requested: String): String =
        line("encoder_unavailable", "requested" to requested)

    /**
     * The operator token → the mode it can only be honoured as. Anything
     * outside the four known modes maps to null and is refused by name
     * (`rate_control_unknown`). Token matching is case-insensitive.
     */
    fun rateControlFor(requested: String): EncoderRateControl? = when (requested.lowercase()) {
        "automatic" -> EncoderRateControl.AUTOMATIC
        "cbr" -> EncoderRateControl.CBR
        "vbr" -> EncoderRateControl.VBR
        "cbr-fd" -> EncoderRateControl.CBR_FD
        "cbr_fd" -> EncoderRateControl.CBR_FD
        else -> null
    }

    /**
     * The refusal a requested rate-control mode makes, or null when it can be
     * armed. Only the requested mode is judged — the encoder's other available
     * modes never rescue it. A null `encoderName` or an empty `available`
     * refuses all the same.
     */
    fun rateControlRefusalLine(
        requested: String,
        encoderName: String?,
        available: Collection<EncoderRateControl>
    ): String? {
        // An unknown token is refused first, even when no encoder is present.
        val mode = rateControlFor(requested)
            ?: return line("rate_control_unknown", "requested" to requested)
        // With no encoder the mode cannot be verified, so this refuses before `available` is
        // consulted.
        if (encoderName == null) {
            return line("rate_control_no_encoder", "requested" to requested)
        }
        // An empty `available` always lands here and prints "available=" with nothing after it.
        // The line reports the canonical mode name, not the raw token.
        if (mode !in available) {
            return line(
                "rate_control_unavailable",
                "requested" to mode.name,
                "encoder" to encoderName,
                "available" to available.joinToString(",") { it.name }
            )
        }
        // Null is the only outcome that lets the mode be armed.
        return null
    }
}
