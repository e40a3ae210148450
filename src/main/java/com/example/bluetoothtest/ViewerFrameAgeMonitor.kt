package com.example.bluetoothtest

/**
 * Tracks content-frame age for a remote screen stream.
 *
 * Two ages are reported because they answer different questions:
 * - [ViewerFrameAgeSnapshot.sinceFrameMs]: how long since a frame was last presented.
 * - [ViewerFrameAgeSnapshot.frameAgeMs]: how old the newest picture is, presentation lag
 *   included.
 *
 * Every entry point synchronises on [this].
 */
class ViewerFrameAgeMonitor(private val config: ViewerFrameAgeConfig = ViewerFrameAgeConfig()) {

    private val events = EventLog()

    private var frameIntervalMs: Long = DEFAULT_FRAME_INTERVAL_MS

    // ------------------------------------------------------------------ references
    /**
     * Time the last frame was presented, or viewing started. This is what [sinceFrameMs] is
     * measured against; link events never move it.
     */
    private var lastFrameAtNs: Long = 0L

    /** True once the first picture has been presented. Before that the viewer is "waiting". */
    private var everPresented: Boolean = false

    /**
     * A floor applied to the gap calculation, not to [lastFrameAtNs].
     *
     * It starts at [startViewing] so a stream that never delivers a frame still goes stale, and
     * it advances in [onResumed] and when the viewer returns to the foreground in [onForeground],
     * so time that was not watched is not counted as a gap.
     *
     * Keeping it separate means [sinceFrameMs] still reports the real time since the last frame.
     */
    private var referenceFloorNs: Long = 0L

    // ------------------------------------------------------------------ link
    private var linkEpoch: Int = 0
    /** Epoch that currently has an unrestored loss, or [NO_LOSS]. */
    private var lossEpoch: Int = NO_LOSS
    private var lossAtNs: Long = 0L

    // ------------------------------------------------------------------ lifecycle
    private var paused: Boolean = false
    private var ended: Boolean = false

    /**
     * Whether this viewer is on screen.
     *
     * While in the background the no-frames check is not applied; on return the gap floor moves
     * to the current time, so the time away is not reported as staleness.
     */
    private var foreground: Boolean = true

    // ------------------------------------------------------------------ staleness
    private var stale: Boolean = false
    private var staleCause: ViewerStaleCause = ViewerStaleCause.NONE
    private var staleSinceNs: Long = 0L

    // ------------------------------------------------------------------ window
    private var staleEpisodes: Int = 0
    private var recoveries: Int = 0
    /** Longest gap between frames since the window was last reset. */
    private var windowMaxGapNs: Long = 0L

    // ------------------------------------------------------------------ media times
    private var newestReceivedPtsUs: Long = UNKNOWN
    private var newestReceivedAtNs: Long = 0L
    private var presentedPtsUs: Long = UNKNOWN
    private var playoutDelayMs: Long = UNKNOWN

    // ------------------------------------------------------------------ input
    /** Starts a new viewing session, clearing all state and events. */
    @Synchronized
    fun startViewing(nowNs: Long, foreground: Boolean = true) {
        events.clear()
        frameIntervalMs = DEFAULT_FRAME_INTERVAL_MS
        lastFrameAtNs = nowNs
        everPresented = false
        referenceFloorNs = nowNs
        linkEpoch = 0
        lossEpoch = NO_LOSS
        lossAtNs = 0L
        paused = false
        ended = false
        this.foreground = foreground
        stale = false
        staleCause = ViewerStaleCause.NONE
        staleSinceNs = 0L
        staleEpisodes = 0
        recoveries = 0
        windowMaxGapNs = 0L
        newestReceivedPtsUs = UNKNOWN
        newestReceivedAtNs = 0L
        presentedPtsUs = UNKNOWN
        playoutDelayMs = UNKNOWN
    }

    /** Record the source's frame rate so the staleness threshold scales to the content. */
    @Synchronized
    fun setFrameRate(fps: Int) {
        // Integer division truncates: 30 fps gives 33 ms and 60 fps gives 16 ms. A rate of zero or
        // below is ignored, and the previous interval stays.
        if (fps > 0) frameIntervalMs = 1000L / fps
    }

    /** A new link was established. Staleness is not cleared here. */
    @Synchronized
    fun linkStarted() {
        // Media times are cleared so behind and frame age read UNKNOWN until the new link reports
        // both a received and a rendered time. Clearing the received PTS to -1 also lets the first
        // PTS of the new link win the comparison in onVideoReceived.
        linkEpoch++
        newestReceivedPtsUs = UNKNOWN
        newestReceivedAtNs = 0L
        presentedPtsUs = UNKNOWN
        playoutDelayMs = UNKNOWN
        events += ViewerFrameAgeEvent.LinkStarted(linkEpoch)
    }

    /** The playout clock exists now, built with [delayMs]. */
    @Synchronized
    fun playoutClockStarted(delayMs: Long) {
        playoutDelayMs = delayMs
        events += ViewerFrameAgeEvent.PlayoutBase(linkEpoch, delayMs)
    }

    /** The live playout delay moved, or was confirmed. */
    @Synchronized
    fun onPlayoutDelay(delayMs: Long) {
        playoutDelayMs = delayMs
    }

    /**
     * The link was lost.
     *
     * [lastFrameAtNs] is **not** moved. Measured against real frames, a lost link simply joins
     * the staleness that is already accumulating.
     */
    @Synchronized
    fun linkLost(nowNs: Long) {
        // A second loss on the same epoch is ignored, so the first loss time stands and only one
        // LinkLost is emitted. After the stream ends, losses are ignored.
        if (ended || lossEpoch == linkEpoch) return
        // The loss is cleared only by restoreLinkIfNewer once linkStarted has raised the epoch.
        // Until then evaluate reports LINK_LOST.
        lossEpoch = linkEpoch
        lossAtNs = nowNs
        events += ViewerFrameAgeEvent.LinkLost(
            linkEpoch = linkEpoch,
            sinceFrameMs = if (everPresented) msSince(lastFrameAtNs, nowNs) else UNKNOWN,
        )
        reconcile(nowNs, frameGapMs = UNKNOWN)
    }

    /** Media arrived from the link. Not a content-freshness signal by itself. */
    @Synchronized
    fun onVideoReceived(presentationTimeUs: Long, nowNs: Long) {
        // The newest PTS never goes backwards for out-of-order media, but the arrival time always
        // moves.
        if (presentationTimeUs > newestReceivedPtsUs) newestReceivedPtsUs = presentationTimeUs
        newestReceivedAtNs = nowNs
    }

    /** A decoded frame was released by the renderer. */
    @Synchronized
    fun onFrameRendered(presentationTimeUs: Long) {
        presentedPtsUs = presentationTimeUs
    }

    /** A frame was presented on screen. */
    @Synchronized
    fun onFramePresented(nowNs: Long) {
        // The gap is taken before lastFrameAtNs moves. The first frame counts as a gap of 0, so
        // time spent waiting never enters the window maximum.
        val gapNs = if (everPresented) stalledNs(nowNs) else 0L
        windowMaxGapNs = maxOf(windowMaxGapNs, gapNs)
        lastFrameAtNs = nowNs
        everPresented = true
        // This must run before reconcile so evaluate no longer sees the loss and the clear can be
        // attributed to FRAME.
        restoreLinkIfNewer(nowNs)
        reconcile(nowNs, frameGapMs = gapNs / NANOS_PER_MS, clearReason = ViewerStaleClearReason.FRAME)
    }

    /**
     * The viewer moved to or from the foreground.
     *
     * On return the gap floor moves to now, so time spent away is not later reported as a
     * stream failure.
     */
    @Synchronized
    fun onForeground(foreground: Boolean, nowNs: Long) {
        // A repeated notification is ignored, so the gap floor only moves on a real return to the
        // foreground.
        if (this.foreground == foreground) return
        this.foreground = foreground
        if (foreground) {
            // Going to the background does not reconcile; evaluate holds the existing state while
            // the viewer is away.
            referenceFloorNs = nowNs
            reconcile(nowNs, frameGapMs = UNKNOWN)
        }
    }

    /** Presentation was paused. */
    @Synchronized
    fun onPaused(nowNs: Long) {
        paused = true
        // Pausing after a newer link started also closes the outstanding loss.
        restoreLinkIfNewer(nowNs)
        reconcile(nowNs, frameGapMs = UNKNOWN)
    }

    /** Presentation resumed. The time spent paused is forgiven. */
    @Synchronized
    fun onResumed(nowNs: Long) {
        paused = false
        referenceFloorNs = nowNs
        reconcile(nowNs, frameGapMs = UNKNOWN)
    }

    /** The stream ended. Not staleness. */
    @Synchronized
    fun onEnded(nowNs: Long) {
        ended = true
        reconcile(nowNs, frameGapMs = UNKNOWN)
    }

    @Synchronized
    fun snapshot(nowNs: Long, resetWindow: Boolean = false): ViewerFrameAgeSnapshot {
        // Drive reconciliation from time as well as from events: staleness starts when a frame
        // is overdue, and an overdue frame has no event.
        reconcile(nowNs, frameGapMs = UNKNOWN)

        val (state, cause) = evaluate(nowNs)
        // The PTS difference is in µs and becomes ms. For example, 5_000_000 minus 4_800_000 gives
        // 200. Negative values clamp to 0 and large ones to 60 s.
        val behindNs = if (newestReceivedPtsUs != UNKNOWN && presentedPtsUs != UNKNOWN) {
            ((newestReceivedPtsUs - presentedPtsUs) / 1_000L).coerceIn(0L, MAX_BEHIND_MS)
        } else UNKNOWN
        // An arrival time of 0 means nothing has arrived on this link. For example, an arrival 300
        // ms ago with 200 ms queued behind it gives 500.
        val frameAgeMs = if (behindNs != UNKNOWN && newestReceivedAtNs != 0L) {
            // How old the frame now on screen is: time since it arrived, plus what is queued behind it.
            msSince(newestReceivedAtNs, nowNs).coerceAtLeast(0L) + behindNs
        } else UNKNOWN
        val sinceFrameMs = if (everPresented) msSince(lastFrameAtNs, nowNs) else UNKNOWN

        // The worst gap of the window is part of the health signal. The open gap only counts
        // while the viewer is on screen, presenting, not paused and not ended.
        val countingGap = everPresented && foreground && !paused && !ended
        // The open gap is folded in here without being stored, so a gap still in progress shows up
        // in this reading.
        val maxGapMs = maxOf(windowMaxGapNs, if (countingGap) stalledNs(nowNs) else 0L) / NANOS_PER_MS

        val snapshot = ViewerFrameAgeSnapshot(
            state = state,
            cause = cause,
            sinceFrameMs = sinceFrameMs,
            staleForMs = if (stale) msSince(staleSinceNs, nowNs) else 0L,
            frameAgeMs = frameAgeMs,
            behindReceivedMs = behindNs,
            playoutDelayMs = playoutDelayMs,
            maxGapMs = maxGapMs,
            thresholdMs = thresholdMs(),
            linkEpoch = linkEpoch,
            staleEpisodes = staleEpisodes,
            recoveries = recoveries,
        )
        // The reset happens after the snapshot is built, so this reading still reports the window
        // that just closed.
        if (resetWindow) windowMaxGapNs = 0L
        return snapshot
    }

    /** Structural changes since the last drain. Oldest first. */
    @Synchronized
    fun drainEvents(): List<ViewerFrameAgeEvent> = events.drain()

    // ------------------------------------------------------------------ internals

    private fun thresholdMs(): Long = config.thresholdMs(frameIntervalMs)

    /** If a loss has been restored by a newer link epoch, say so exactly once. */
    private fun restoreLinkIfNewer(nowNs: Long) {
        if (lossEpoch != NO_LOSS && linkEpoch > lossEpoch) {
            lossEpoch = NO_LOSS
            events += ViewerFrameAgeEvent.LinkRestored(
                linkEpoch = linkEpoch,
                lostForMs = msSince(lossAtNs, nowNs),
            )
        }
    }

    /**
     * Order matters. Ended beats everything, and a loss before the first frame still reads
     * WAITING. A loss beats paused, and paused beats background.
     */
    private fun evaluate(nowNs: Long): Pair<ViewerPictureState, ViewerStaleCause> = when {
        ended -> ViewerPictureState.ENDED to ViewerStaleCause.NONE
        !everPresented -> ViewerPictureState.WAITING to ViewerStaleCause.NONE
        lossEpoch != NO_LOSS -> ViewerPictureState.STALE to ViewerStaleCause.LINK_LOST
        paused -> ViewerPictureState.PAUSED to ViewerStaleCause.NONE
        // Not on screen: hold whatever was true.
        !foreground -> if (stale) ViewerPictureState.STALE to staleCause
            else ViewerPictureState.LIVE to ViewerStaleCause.NONE
        // The comparison is strict, so a gap exactly equal to the threshold is still LIVE.
        stalledNs(nowNs) / NANOS_PER_MS > thresholdMs() ->
            ViewerPictureState.STALE to ViewerStaleCause.NO_FRAMES
        else -> ViewerPictureState.LIVE to ViewerStaleCause.NONE
    }

    /**
     * Events are emitted only on transitions: entering stale, a change of cause while stale, and
     * clearing.
     */
    private fun reconcile(nowNs: Long, frameGapMs: Long, clearReason: ViewerStaleClearReason? = null) {
        val (state, cause) = evaluate(nowNs)
        // This uses the real last-frame time, not the floor, so event gaps match sinceFrameMs.
        val gapMs = if (everPresented) msSince(lastFrameAtNs, nowNs) else UNKNOWN

        if (state == ViewerPictureState.STALE) {
            if (!stale) {
                stale = true
                staleCause = cause
                staleSinceNs = nowNs
                staleEpisodes++
                events += ViewerFrameAgeEvent.StaleEntered(
                    cause = cause,
                    sinceFrameMs = gapMs,
                    thresholdMs = thresholdMs(),
                    linkEpoch = linkEpoch,
                    episode = staleEpisodes,
                )
            } else if (staleCause != cause) {
                staleCause = cause
                events += ViewerFrameAgeEvent.StaleCauseChanged(cause, gapMs, linkEpoch)
            }
        } else if (stale) {
            // ENDED takes precedence over PAUSED, which takes precedence over FRAME, when several
            // apply at once.
            val reason = when {
                state == ViewerPictureState.ENDED -> ViewerStaleClearReason.ENDED
                state == ViewerPictureState.PAUSED -> ViewerStaleClearReason.PAUSED
                clearReason == ViewerStaleClearReason.FRAME -> ViewerStaleClearReason.FRAME
                else -> ViewerStaleClearReason.RESET   // leaving background, or any non-frame clear
            }
            // Only a presented frame counts as a recovery; pausing, ending or returning to the
            // foreground does not.
            if (reason == ViewerStaleClearReason.FRAME) recoveries++
            events += ViewerFrameAgeEvent.StaleCleared(
                reason = reason,
                fromCause = staleCause,
                staleForMs = msSince(staleSinceNs, nowNs),
                gapMs = if (reason == ViewerStaleClearReason.FRAME) frameGapMs else UNKNOWN,
                linkEpoch = linkEpoch,
                recoveries = recoveries,
            )
            // The fields are cleared only after the event, because the event reads staleCause and
            // staleSinceNs.
            stale = false
            staleCause = ViewerStaleCause.NONE
            staleSinceNs = 0L
        }
    }

    /**
     * Elapsed time since the reference frame, measured no earlier than [referenceFloorNs].
     *
     * The floor advances when time has passed without the screen being watched (returning to
     * the foreground, resuming), so that time is not later charged as a stream failure. It
     * deliberately does NOT move [lastFrameAtNs], because that value also feeds
     * [ViewerFrameAgeSnapshot.sinceFrameMs], which must mean "how long since a frame was
     * presented".
     */
    private fun stalledNs(nowNs: Long): Long =
        (nowNs - maxOf(lastFrameAtNs, referenceFloorNs)).coerceAtLeast(0L)

    /**
     * A time earlier than thenNs yields 0, never a negative age.
     */
    private fun msSince(thenNs: Long, nowNs: Long): Long = (nowNs - thenNs).coerceAtLeast(0L) / NANOS_PER_MS

    companion object {
        /**
         * This is the sentinel for "not known". Snapshot fields carry it as -1.
         */
        const val UNKNOWN = -1L

        /**
         * Epochs start at 0 and only count up through linkStarted, so this value is never a live
         * epoch.
         */
        private const val NO_LOSS = Int.MIN_VALUE

        // Assumed when the source never reports a rate.
        private const val DEFAULT_FRAME_INTERVAL_MS = 67L

        // Upper bound for the reported presentation lag.
        private const val MAX_BEHIND_MS = 60_000L

        private const val NANOS_PER_MS = 1_000_000L
    }
}
