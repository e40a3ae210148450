package com.example.bluetoothtest

/**
 * Stream-contract checks over the verified audio records.
 *
 * Verification decides whether bytes came from the source; these checks decide
 * whether a correctly signed stream is one this feature is willing to play —
 * one mono Opus frame per unit, a contiguous clock consistent with how many
 * records actually arrived, and a cap on how many units one burst may claim.
 * Token budgets bound the rate of records, bytes and lifecycle records.
 */
class AudioLiveStreamGuard(
    private val verifier: AudioLiveVerifier,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    companion object {
        /** Sustained audio byte rate. */
        const val BYTES_PER_SECOND = 16_000.0

        /** Sustained audio record rate. */
        const val RECORDS_PER_SECOND = 60.0

        /** Byte budget burst. */
        const val BYTE_BURST = 524_288.0

        /** Record budget burst. */
        const val RECORD_BURST = 600.0

        /** Flag bits that must never appear on an audio-only record. */
        private const val DISALLOWED_FLAGS = 0xb6

        /** Lifecycle records: sustained rate and burst. */
        const val CONTROL_PER_SECOND = 4.0
        const val CONTROL_BURST = 40.0

        /**
         * [MAX_RECORD_SPAN_US] is how much timestamp gap each dropped record
         * may explain; [MAX_GAP_US] is the hard outer bound on any gap.
         */
        const val MAX_RECORD_SPAN_US = 400_000L
        const val MAX_GAP_US = 60_000_000L

        /** Slack on the per-record rule, for timer error and jitter. */
        const val GAP_SLACK_US = 100_000L

        /** How many Opus configuration records one stream may carry. */
        const val MAX_CONFIG_RECORDS = 4

        /** How far the sender's clock may run ahead of arrival inside one burst. */
        const val BURST_ALLOWANCE_MS = 32_000L
        const val VERIFY_LOG_EVERY = 50L
    }

    // From empty, the record budget refills in 10 s (600 at 60 per second) and the byte budget in
    // about 33 s (524,288 at 16,000 per second).
    private val recordBudget = TokenBudget(RECORD_BURST, RECORDS_PER_SECOND, clockMs)
    private val byteBudget = TokenBudget(
        BYTE_BURST,
        BYTES_PER_SECOND,
        clockMs,
    )
    private val controlBudget = TokenBudget(CONTROL_BURST, CONTROL_PER_SECOND, clockMs)
    private var configRecords = 0
    private var codecConfig: ByteArray? = null

    // Timestamp end of the previous burst and the sender-clock lead over
    // arrival. Both reset when the sender restarts its clock, which
    // [onLifecycleRecord] signals.
    private var previousEndUs: Long? = null
    private var maxOffsetMs: Long? = null

    /**
     * Charges one lifecycle record against the control budget and resets the
     * clock continuity state.
     */
    fun onLifecycleRecord() {
        // The budget is charged before the reset, so a lifecycle record rejected here leaves the
        // continuity state untouched.
        require(controlBudget.tryTake(1.0)) { "Lifecycle records arrive too fast" }
        previousEndUs = null
        maxOffsetMs = null
        previousSeq = -1L
    }

    /** Admit the encrypted fragments before decryption. */
    fun checkSealedSize(plaintextBytes: Int) {
        require(plaintextBytes <= 25_706) {
            "Audio record of $plaintextBytes bytes exceeds the stream limit"
        }
    }

    /**
     * Verify and contract-check one record: signature first, stream rules after.
     * A rejection increments [failedRecords] and logs the reason; every
     * [VERIFY_LOG_EVERY] verified records a progress line is logged.
     */
    fun open(packet: StreamProtocol.Packet): StreamProtocol.Packet {
        // Cleared first so a rejected or configuration record never logs the previous burst's
        // digest.
        lastUnits = null
        return try {
            openRecord(packet)
        } catch (error: Exception) {
            // The failure is counted and logged, then rethrown; the also block below runs only on
            // success.
            failedRecords += 1
            AudioLiveLog.info(verifyLine("rejected", error.message))
            throw error
        }.also {
            verifiedRecords += 1
            lastUnits?.takeIf { digests }?.let { units ->
                AudioLiveLog.info(
                    AudioLiveDigest.line("rx", label, lastRecordSeq, lastFirstPtsUs, units),
                )
            }
            // With the step of 50, progress lines appear at 50, 100, 150 verified records.
            if (verifiedRecords % VERIFY_LOG_EVERY == 0L) {
                AudioLiveLog.info(verifyLine("progress", null))
            }
        }
    }

    /** Stamped onto verification lines so log captures self-identify. Empty = unset. */
    var label: String = ""

    /** Whether verified records log unit digests; defaults to the debug extra. */
    var digests = AudioLiveTunables.unitDigests

    private var verifiedRecords = 0L
    private var failedRecords = 0L

    private fun verifyLine(event: String, reason: String?): String = buildString {
        append("BENCHMARK audio_live_verify: ")
        append("stream=").append(label)
        append(" | event=").append(event)
        append(" | verified=").append(verifiedRecords)
        append(" | failures=").append(failedRecords)
        append(" | lastSeq=").append(lastRecordSeq)
        // The reason is cut to 100 characters and '|' is replaced, so a reason cannot break the
        // line's field layout.
        if (reason != null) append(" | reason=").append(reason.take(100).replace('|', '/'))
    }

    // Units and sequence of the last verified burst, for the digest line only.
    private var lastUnits: List<ByteArray>? = null
    private var lastFirstPtsUs = 0L
    private var lastRecordSeq = -1L
    // Last accepted audio sequence.
    private var previousSeq = -1L

    /**
     * Verify one record and return its verified packet, or throw. Budgets are
     * charged before any cryptography runs, so a flood cannot spend signature
     * checks it has not paid the stream for.
     */
    private fun openRecord(packet: StreamProtocol.Packet): StreamProtocol.Packet {
        val flags = packet.flags
        // 0x08 marks an audio-only record.
        require((flags and 0x08) != 0) { "Video packet on an audio-only stream" }
        require((flags and DISALLOWED_FLAGS) == 0) { "Flag $flags is not valid on an audio-only stream" }
        require(packet.payload.size <= 25_693) {
            "Audio record of ${packet.payload.size} bytes exceeds the stream limit"
        }

        // Charge the budgets before spending a signature verification on
        // the record's contents.
        require(recordBudget.tryTake(1.0)) { "Audio records arrive too fast" }
        // A record costs one record token however many units it batches, plus its full signed size
        // in bytes.
        require(byteBudget.tryTake(packet.payload.size.toDouble())) { "Audio bytes arrive too fast" }

        val opened = verifier.open(packet)
        val verified = opened.packet
        // 0x01 marks an Opus configuration record.
        if ((flags and 0x01) != 0) {
            // A configuration record may carry only the audio-only and configuration bits, so it
            // is never a batch.
            require(flags == (0x08 or 0x01)) { "An Opus configuration cannot be batched" }
            // Counted before the content checks, so rejected configuration records still use up
            // MAX_CONFIG_RECORDS.
            configRecords++
            require(configRecords <= MAX_CONFIG_RECORDS) { "Too many Opus configuration records" }
            require(AudioLiveOpus.isMonoConfig(verified.payload)) { "Opus configuration is not mono" }
            val retained = codecConfig
            if (retained == null) {
                // Copied so the retained configuration does not share the packet's array.
                codecConfig = verified.payload.copyOf()
            } else {
                require(retained.contentEquals(verified.payload)) {
                    "Opus configuration changed on an audio-only stream"
                }
            }
            // Configuration records skip the gap and burst checks and leave previousSeq and
            // previousEndUs unchanged.
            return verified
        }

        // 0x40 marks a record that carries a batch of audio units.
        val units =
            if ((flags and 0x40) != 0) {
                StreamProtocol.splitAudioPair(verified)
            } else {
                listOf(verified)
            }
        // At most 20 units of 20 ms is 400 ms per record, the same span as MAX_RECORD_SPAN_US.
        require(units.size in 1..20) { "Invalid audio unit count" }
        val firstPtsUs = units.first().presentationTimeUs
        units.forEachIndexed { index, unit ->
            require(AudioLiveOpus.isSingle20msMonoFrame(unit.payload)) {
                "Not a single 20 ms mono Opus frame"
            }
            // Example: a first unit at 1_000_000 us requires the third unit at 1_040_000 us.
            require(unit.presentationTimeUs == firstPtsUs + index * 20_000L) {
                "Audio units are not contiguous 20 ms steps"
            }
        }
        // This must run before previousEndUs and previousSeq are replaced, because it compares
        // against the previous burst.
        checkGap(firstPtsUs, opened.seq)
        // Ten units starting at 1_000_000 us end at 1_200_000 us, where the next record must start
        // or later.
        previousEndUs = firstPtsUs + units.size * 20_000L
        previousSeq = opened.seq
        checkBurst(firstPtsUs)
        lastUnits = units.map { it.payload }
        lastFirstPtsUs = firstPtsUs
        lastRecordSeq = opened.seq
        return verified
    }

    /**
     * The clock may pause only as long as the dropped records can explain,
     * [MAX_RECORD_SPAN_US] each plus [GAP_SLACK_US], and never beyond [MAX_GAP_US].
     */
    private fun checkGap(firstPtsUs: Long, seq: Long) {
        val previousEnd = previousEndUs ?: return
        val gapUs = firstPtsUs - previousEnd
        require(gapUs >= 0) { "Audio timestamps overlap by ${-gapUs} us" }
        // Example: previous 10 and current 13 give 2 dropped records and 2 * 400_000 + 100_000 =
        // 900_000 us allowed; with none dropped only the 100_000 us slack remains.
        val skipped = (seq - previousSeq - 1).coerceAtLeast(0)
        val allowedUs =
            (skipped * MAX_RECORD_SPAN_US + GAP_SLACK_US)
                .coerceAtMost(MAX_GAP_US)
        require(gapUs <= allowedUs) {
            "Audio timestamp gap $gapUs us is not explained by $skipped dropped records"
        }
    }

    /**
     * Catch-up is expected, so the sender clock may run ahead of arrival —
     * but by at most [BURST_ALLOWANCE_MS] against its largest lag so far.
     */
    private fun checkBurst(firstPtsUs: Long) {
        // Arrival time minus sender time; it shrinks as the sender's clock gets ahead of arrival.
        val offsetMs = clockMs() - firstPtsUs / 1000
        val maximum = maxOffsetMs?.coerceAtLeast(offsetMs) ?: offsetMs
        maxOffsetMs = maximum
        // Example: a largest offset of 5_000 ms and a current one of -28_000 ms differ by 33_000
        // ms and are rejected.
        require(maximum - offsetMs <= BURST_ALLOWANCE_MS) {
            "Audio clock runs ${maximum - offsetMs} ms ahead of arrival"
        }
    }

}
