/*
 * Plans network impairment for media packets. Each offer checks the packet's flag bits, places it
 * in a time phase measured from the first eligible packet's timestamp, and then applies drop
 * patterns, jitter, delay and a rate limit to get a release time. Sent packets push lastReleaseNs
 * forward, so a later packet is never released before an earlier sent one. await waits until that
 * planned release time, or gives up once maxWaitMs has passed since the offer.
 */
package com.example.bluetoothtest

class MediaImpairmentPlan(
    val config: MediaImpairmentConfig,
    private val clock: () -> Long = { System.nanoTime() }
) {
    private var planIndex = 0L
    private var mediaIndex = 0L
    var originNs: Long? = null
        private set
    private var lastReleaseNs = Long.MIN_VALUE
    private val phaseIndexes = LongArray(config.phases.size)

    companion object {
        private const val MODULUS = 2147483647L
        private const val BILLION = 1_000_000_000L
        private const val MILLION = 1_000_000L
        // Only flags from 0 to 255 with bits 0 and 2 clear are eligible; for example, 2 passes and
        // 4 fails.
        fun eligible(flags: Int) = flags in 0..255 && flags and 5 == 0
    }

    // Reads the clock and, for eligible flags, sets the origin on first use, so a later offer can
    // reuse this timestamp.
    @Synchronized fun offeredNow(flags: Int): Long = clock().also { if (eligible(flags)) observeOrigin(it) }
    @Synchronized fun observeOrigin(offeredNs: Long) { if (originNs == null) originNs = offeredNs }
    @Synchronized fun offer(flags: Int, bytes: Int, offeredNs: Long = clock()): MediaImpairmentDecision {
        require(bytes in 0..4_194_304)
        // planIndex counts every offer, including bypassed ones, while mediaIndex counts only
        // eligible ones.
        planIndex++
        if (!eligible(flags)) return MediaImpairmentDecision(planIndex, null, null, null, offeredNs, offeredNs, 0, "BYPASS")
        observeOrigin(offeredNs)
        mediaIndex++
        val elapsed = offeredNs - originNs!!
        require(elapsed >= 0) { "Impairment clock precedes origin" }
        // Phase ranges include the start and exclude the end; outside all phases a packet is sent
        // with no delay, but never before lastReleaseNs.
        val phaseIndex = config.phases.indexOfFirst { elapsed >= it.startMs * MILLION && elapsed < it.endMs * MILLION }
        if (phaseIndex < 0) return MediaImpairmentDecision(planIndex, mediaIndex, null, null, offeredNs,
            maxOf(offeredNs, lastReleaseNs), 0, "SEND")
        val phase = config.phases[phaseIndex]
        // Each phase keeps its own sequence, starting at 1.
        val phaseSequence = ++phaseIndexes[phaseIndex]
        // Deterministic pseudo-random value (LCG-style) derived from the seed, phase and per-phase sequence
        val random = (config.seed + ((phaseSequence % MODULUS) * 1_103_515_245) + phaseIndex * 12_345L) % MODULUS
        // With jitterMs 3, the value is random % 7 - 3, which gives -3 to 3.
        val jitter = if (phase.jitterMs == 0L) 0L else random % (2 * phase.jitterMs + 1) - phase.jitterMs
        // Drop every N-th packet, or the first burstLength packets of each burstEvery-sized window
        val dropByPattern = (phase.dropEvery > 0 && phaseSequence % phase.dropEvery == 0L) ||
            (phase.burstEvery > 0 && (phaseSequence - 1) % phase.burstEvery < phase.burstLength)
        if (dropByPattern) return MediaImpairmentDecision(planIndex, mediaIndex, phase.id, phaseSequence, offeredNs,
            null, jitter, "DROP_PATTERN")
        val propagation = offeredNs + maxOf(0L, phase.delayMs + jitter) * MILLION
        // Rounds up: 1000 bytes at 8000 bps takes one second.
        val serialization = if (phase.rateBps == 0L) 0L else (bytes * 8L * BILLION + phase.rateBps - 1) / phase.rateBps
        val release = maxOf(propagation, lastReleaseNs) + serialization
        val decision = if (release - offeredNs > config.maxWaitMs * MILLION) "DROP_MAX_WAIT" else "SEND"
        // Only sent packets move the release floor, so dropped packets never delay the ones after
        // them.
        if (decision == "SEND") lastReleaseNs = release
        return MediaImpairmentDecision(planIndex, mediaIndex, phase.id, phaseSequence, offeredNs, release, jitter,
            decision)
    }

    @Synchronized fun completedRelease(actualNs: Long) { lastReleaseNs = maxOf(lastReleaseNs, actualNs) }
    fun await(decision: MediaImpairmentDecision, closed: () -> Boolean, waitNs: (Long) -> Unit,
        interrupted: () -> Boolean = { Thread.currentThread().isInterrupted }): String {
        if (decision.decision != "SEND") return decision.decision
        val target = decision.plannedReleaseNs!!
        val deadline = decision.offeredNs + config.maxWaitMs * MILLION
        while (!closed()) {
            if (interrupted()) return "DROP_INTERRUPTED"
            val now = clock()
            if (now > deadline) return "DROP_MAX_WAIT"
            if (now >= target) return "SEND"
            // Each wait lasts at most 5 ms, so closure and interruption are checked again often.
            waitNs(minOf(target - now, minOf(deadline - now, 5 * MILLION)))
        }
        return "DROP_CLOSED"
    }
}
