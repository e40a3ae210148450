package com.example.bluetoothtest

import java.util.Random
import kotlin.math.sqrt

/**
 * Packet-loss concealment: fills gaps in the decoded stream with faded pitch-cycle repeats of
 * recent audio, blending into comfort noise as a gap grows, and cross-fades back into real audio.
 */
class AudioConcealer(private val sampleRate: Int = 48000, seed: Long = 24301L) {

    /** Rolling buffer of genuinely decoded samples; the seed for synthesized stretches. */
    private val history = ShortArray((sampleRate * HISTORY_MS / 1000))
    /**
     * Products are Int. At 48 kHz: minLag 120, maxLag 960, window 480, fadeSamples 2880,
     * mergeSamples 240, noiseBlock 480. sampleRate * MAX_PITCH_US stays in range only up to about
     * 107 kHz.
     */
    private val minLag = sampleRate * MIN_PITCH_US / 1_000_000
    private val maxLag = sampleRate * MAX_PITCH_US / 1_000_000
    private val window = sampleRate * CORRELATION_WINDOW_MS / 1000
    private val fadeSamples = sampleRate * EXPAND_FADE_MS / 1000
    private val mergeSamples = sampleRate * MERGE_MS / 1000
    private val noiseBlock = sampleRate * NOISE_BLOCK_MS / 1000
    private val random = Random(seed)

    private var historyFill = 0

    /** Estimated noise floor RMS; negative until the first full block has been observed. */
    var noiseRms = -1.0
        private set

    /** Whether any real audio has been observed yet; concealment before this has nothing to lean on. */
    val primed get() = historyFill > 0

    val events get() = _events
    private var _events: Long = 0

    /** Concealed samples split into the faded expansion and the comfort-noise tail. */
    val expandSamples get() = _expandSamples
    private var _expandSamples: Long = 0
    val comfortSamples get() = _comfortSamples
    private var _comfortSamples: Long = 0
    val concealedSamples get() = _concealedSamples
    private var _concealedSamples: Long = 0


    var concealing = false
        private set

    /** Pitch lag of the current event, samples; when no pitch was found, voicing is 0 and noise carries it. */
    var period = 0
        private set

    /** Waveform confidence, 0..1; the voiced/unvoiced switch. */
    var voicing = 0.0
        private set

    private var eventRms = 0.0
    private var eventSamples = 0
    private var periodPos = 0

    /** Record decoded audio: it becomes both future history and the noise-floor estimate. */
    fun observe(samples: ShortArray) {
        if (samples.isEmpty()) return
        if (samples.size >= history.size) {
            System.arraycopy(samples, samples.size - history.size, history, 0, history.size)
            historyFill = history.size
        } else {
            // Shifts the newest retained samples to the front so the incoming block ends at
            // historyFill. Older samples beyond the capacity are dropped.
            val keep = minOf(historyFill, history.size - samples.size)
            System.arraycopy(history, historyFill - keep, history, 0, keep)
            System.arraycopy(samples, 0, history, keep, samples.size)
            historyFill = keep + samples.size
        }
        var i = 0
        // Only whole blocks are measured, and a trailing partial block is ignored. A packet
        // shorter than noiseBlock never moves the floor.
        while (i + noiseBlock <= samples.size) {
            val rms = rmsOf(samples, i, i + noiseBlock)
            noiseRms = when {
                noiseRms < 0.0 -> rms            // no prior floor: seed immediately
                rms < noiseRms -> rms            // quieter: adopt at once
                else -> noiseRms + (rms - noiseRms) * NOISE_RISE  // louder: tame upward impulses
            }
            i += noiseBlock
        }
    }

    /**
     * Stand-ins for the next [count] samples, 16-bit mono. The expansion fade grows with each
     * continuous stretch, not with the session: only contiguous concealment counts toward the
     * fade bound, so time spent receiving real audio dampens nothing.
     */
    fun conceal(count: Int): ShortArray {
        // Consecutive calls continue one event until merge, so the fade keeps progressing across
        // calls.
        if (!concealing) startEvent()
        val out = ShortArray(count)
        for (i in 0 until count) {
            // Reads eventSamples before nextSample advances it, so the split matches the fade the
            // sample is given.
            if (eventSamples < fadeSamples) _expandSamples++ else _comfortSamples++
            out[i] = nextSample()
        }
        _concealedSamples += count
        return out
    }

    /** Cross-fade the event's tail into the head of [samples] (real audio, first sample now); returns the event's length. */
    fun merge(samples: ShortArray): Int {
        // Without an open event, samples stay untouched.
        if (!concealing) return 0
        val length = eventSamples
        val n = minOf(mergeSamples, samples.size)
        for (i in 0 until n) {
            // The weight runs from 1/(n+1) to n/(n+1) and never reaches 0 or 1. With n = 240, the
            // first sample is about 0.4% real.
            val w = (i + 1).toDouble() / (n + 1)
            // Advances the event like conceal does, but these samples are not part of the returned
            // length.
            val stand = nextSample()
            samples[i] = clamp((1.0 - w) * stand + w * samples[i])
        }
        concealing = false
        return length
    }

    private fun startEvent() {
        concealing = true
        _events++
        eventSamples = 0
        periodPos = 0
        // With no history, this is 0, so the expansion noise is silent.
        eventRms = if (historyFill > 0) rmsOf(history, maxOf(0, historyFill - window), historyFill) else 0.0
        val (lag, voiced) = pitch()
        period = lag
        voicing = voiced
    }

    internal fun pitch(): Pair<Int, Double> {
        // The fallback lag is the window, capped by the fill and at least 1. Zero voicing removes
        // the repeated part.
        val noPeriod = minOf(maxOf(1, historyFill), window) to 0.0
        // Needs maxLag + window samples (1440 at 48 kHz) so history[i - lag] stays in bounds.
        // Near-silent history is treated as unvoiced.
        if (historyFill < maxLag + window || eventRmsOf() < 1.0) return noPeriod
        val end = historyFill
        val start = end - window
        var eRef = 0.0
        for (i in start until end) eRef += history[i].toDouble() * history[i]
        val corr = DoubleArray(maxLag - minLag + 1)
        var best = 0.0
        for (lag in minLag..maxLag) {
            var num = 0.0
            var eLag = 0.0
            for (i in start until end) {
                val l = history[i - lag].toDouble()
                num += history[i] * l
                eLag += l * l
            }
            // Normalized correlation lies in -1..1. Zero energy gives 0 instead of dividing by
            // zero.
            val c = if (eRef <= 0.0 || eLag <= 0.0) 0.0 else num / sqrt(eRef * eLag)
            corr[lag - minLag] = c
            if (c > best) best = c
        }
        if (best <= 0.0) return noPeriod
        for (i in corr.indices) {
            val c = corr[i]
            val left = if (i > 0) corr[i - 1] else Double.NEGATIVE_INFINITY
            val right = if (i < corr.lastIndex) corr[i + 1] else Double.NEGATIVE_INFINITY
            // Scans from the shortest lag and takes the first local peak within 98% of the best.
            // This favours the period over its multiples.
            if (c >= PEAK_TOLERANCE * best && c >= left && c >= right) {
                return (minLag + i) to c.coerceIn(0.0, 1.0)
            }
        }
        return noPeriod
    }

    private fun eventRmsOf() = rmsOf(history, maxOf(0, historyFill - window), historyFill)

    private fun nextSample(): Short {
        val progress = eventSamples
        // Falls linearly from 1 to 0 over fadeSamples. After that, only comfort noise remains.
        val fade = if (progress < fadeSamples) 1.0 - progress.toDouble() / fadeSamples else 0.0
        val repeated = if (historyFill >= period && period > 0) {
            // Loops over the last period of history. historyFill >= period keeps the index
            // non-negative.
            history[historyFill - period + (periodPos % period)].toDouble()
        } else 0.0
        periodPos++
        val noise = (random.nextDouble() * 2.0 - 1.0) * eventRms * SQRT3
        val expand = (voicing * repeated + (1.0 - voicing) * noise) * fade
        // Clamped to 0 while noiseRms is still -1, and capped at COMFORT_MAX_RMS.
        val floor = minOf(maxOf(noiseRms, 0.0), COMFORT_MAX_RMS)
        val comfort = (1.0 - fade) * (random.nextDouble() * 2.0 - 1.0) * floor * SQRT3
        eventSamples++
        return clamp(expand + comfort)
    }

    /**
     * Saturates instead of letting toShort wrap around.
     */
    private fun clamp(v: Double) = v.coerceIn(-32768.0, 32767.0).toInt().toShort()

    companion object {
        /** Uniform noise at amplitude a carries RMS a/√3; scale so the output matches the measured floor. */
        private val SQRT3 = sqrt(3.0)
        const val HISTORY_MS = 40
        const val MIN_PITCH_US = 2_500      // up to 400 Hz
        const val MAX_PITCH_US = 20_000     // down to 50 Hz
        const val CORRELATION_WINDOW_MS = 10
        const val PEAK_TOLERANCE = 0.98
        const val EXPAND_FADE_MS = 60
        const val MERGE_MS = 5
        const val NOISE_BLOCK_MS = 10
        const val NOISE_RISE = 0.01
        /** Comfort noise's loudness cap: an actually quiet scene rides its measured floor instead. */
        const val COMFORT_MAX_RMS = 100.0
    }

}
