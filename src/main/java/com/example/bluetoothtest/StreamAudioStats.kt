package com.example.bluetoothtest

import java.util.Locale
import java.util.TreeMap

/**
 * Per stream audio playback metrics for benchmarking. Emits one `BENCHMARK stream_audio_stats`
 * line every [intervalMs] and one final line at session end.
 *
 *  - records / units received — per record unit counts, tallied by size in [batchSizes].
 *  - age — unit arrival to the unit being played, keyed by presentation timestamp.
 *  - concealment / drops / underruns — per-window deltas of the decoder's cumulative counters.
 *
 * All state is guarded by this object's monitor.
 */
internal class StreamAudioStats(
    private val stream: String,
    private val hops: () -> Int?,
    private val clockMs: () -> Long,
    private val intervalMs: Long = INTERVAL_MS,
) {
    private var finished = false

    // Window accumulators, reset after each emitted line.
    private var windowStartMs = clockMs()
    private val startedMs = windowStartMs
    private var records = 0L
    private var unitsReceived = 0L
    private val batchSizes = TreeMap<Int, Long>()
    private var unitsPlayed = 0L
    private val ages = mutableListOf<Long>()
    private var lastCounters: StreamAudioDecoderCounters = StreamAudioDecoderCounters()

    // Session totals.
    private var totalRecords = 0L
    private var totalUnitsReceived = 0L
    private var totalUnitsPlayed = 0L

    // presentationTimeUs -> arrival clock, bounded to MAX_PENDING_ARRIVALS entries.
    private val arrivals = object : LinkedHashMap<Long, Long>() {
        // Evicts the oldest inserted arrival once more than 1024 units are waiting, so units that
        // are never played cannot grow the map without bound.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Long>?): Boolean =
            size > MAX_PENDING_ARRIVALS
    }

    /** One transport record of [units] stream units. */
    @Synchronized
    fun onRecord(units: Int) {
        // Non-positive counts are ignored, so batchSizes only ever holds positive keys.
        if (units <= 0) return
        records++
        totalRecords++
        unitsReceived += units
        totalUnitsReceived += units
        batchSizes[units] = (batchSizes[units] ?: 0L) + 1
    }

    /** One unit arrived; keyed by its presentation timestamp. */
    @Synchronized
    fun onUnitArrived(presentationTimeUs: Long) {
        arrivals[presentationTimeUs] = clockMs()
    }

    /** One unit was played; its age is the arrival to now. */
    @Synchronized
    fun onUnitPlayed(presentationTimeUs: Long) {
        unitsPlayed++
        totalUnitsPlayed++
        val arrived = arrivals.remove(presentationTimeUs) ?: return
        // Only the first 4096 ages in a window are kept, so the median and max cover those only.
        if (ages.size < MAX_AGE_SAMPLES) {
            // Clamped so a clock that steps backwards cannot produce a negative age.
            ages += (clockMs() - arrived).coerceAtLeast(0L)
        }
    }

    /**
     * Emits the interval line when the interval elapsed; the counters are fetched lazily so they
     * are only queried when a line is actually due.
     */
    @Synchronized
    fun tick(counters: () -> StreamAudioDecoderCounters): String? {
        // Returning early leaves the window open; it keeps growing until a line is due.
        if (finished || clockMs() - windowStartMs < intervalMs) return null
        return line("interval", counters())
    }

    /** Emits the session-end line; subsequent calls and [tick]s are no-ops. */
    @Synchronized
    fun finish(counters: StreamAudioDecoderCounters): String? {
        if (finished) return null
        finished = true
        return line("final", counters)
    }

    private fun line(event: String, counters: StreamAudioDecoderCounters): String {
        val now = clockMs()
        // At least 1 ms, so records_per_s never divides by zero when finish runs right after a
        // reset.
        val windowMs = (now - windowStartMs).coerceAtLeast(1L)
        val ageSorted = ages.sorted()
        // For an even count this takes the upper middle, e.g. [5, 9] gives 9.
        val ageMedian = if (ageSorted.isEmpty()) "none" else ageSorted[ageSorted.size / 2].toString()
        val ageMax = ageSorted.lastOrNull()?.toString() ?: "none"
        val last = lastCounters
        // A delta needs both snapshots. The initial baseline has null underruns, so the first line
        // shows the raw total, which is a delta from zero.
        val underrunsDelta = if (counters.underruns != null && last.underruns != null) {
            (counters.underruns - last.underruns).toString()
        } else {
            counters.underruns?.toString() ?: "unknown"
        }
        val recordsPerSecond = "%.1f".format(Locale.ROOT, records * 1000.0 / windowMs)
        val fields = buildString {
            append("BENCHMARK stream_audio_stats: ")
            append("event=$event | ")
            append("stream=$stream | ")
            append("hops=${hops() ?: "unknown"} | ")
            append("window_ms=$windowMs | ")
            append("records=$records | ")
            append("records_per_s=$recordsPerSecond | ")
            append("units_received=$unitsReceived | ")
            append("batch_sizes=${if (batchSizes.isEmpty()) "none" else batchSizes.entries.joinToString(",") { "${it.key}:${it.value}" }} | ")
            append("units_played=$unitsPlayed | ")
            append("age_samples=${ageSorted.size} | age_median_ms=$ageMedian | age_max_ms=$ageMax | ")
            append("concealed_frames=${counters.concealedFrames - last.concealedFrames} | ")
            append("concealed_ms=${counters.concealedMs - last.concealedMs} | ")
            append("sender_gaps=${counters.senderGaps - last.senderGaps} | ")
            append("gap_silence_ms=${counters.gapSilenceMs - last.gapSilenceMs} | ")
            append("drops=${counters.drops - last.drops} | ")
            append("underruns=$underrunsDelta | ")
            append("total_ms=${now - startedMs} | ")
            append("total_records=$totalRecords | ")
            append("total_units_received=$totalUnitsReceived | ")
            append("total_units_played=$totalUnitsPlayed | ")
            append("total_concealed_frames=${counters.concealedFrames} | ")
            append("total_underruns=${counters.underruns ?: "unknown"}")
        }
        // Reset the window.
        windowStartMs = now
        records = 0L
        unitsReceived = 0L
        batchSizes.clear()
        unitsPlayed = 0L
        ages.clear()
        // This snapshot is the baseline for the next line's deltas.
        lastCounters = counters
        return fields
    }

    companion object {
        const val INTERVAL_MS = 10_000L
        private const val MAX_AGE_SAMPLES = 4096
        private const val MAX_PENDING_ARRIVALS = 1024
    }
}
