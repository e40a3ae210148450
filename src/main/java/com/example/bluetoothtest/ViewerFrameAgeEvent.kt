/*
 * Models the viewer's link and staleness events as a closed set, each turning its fields into a
 * single pipe-separated key=value log line. Link events share the viewer_link prefix and stale
 * events share viewer_stale, while every line includes linkEpoch so entries from separate links
 * can be told apart. Because the class is sealed, a when over it can cover every case without an
 * else branch.
 */
package com.example.bluetoothtest

/**
 * Viewer monitoring event.
 *
 * Every event carries the [linkEpoch] of the link it belongs to, which is included in [logLine].
 */
sealed class ViewerFrameAgeEvent {

    /**
     * Each subclass declares this as a constructor property, so it counts in data-class equality
     * and copy.
     */
    abstract val linkEpoch: Int

    /** Log line describing this event. */
    abstract fun logLine(): String

    data class LinkStarted(override val linkEpoch: Int) : ViewerFrameAgeEvent() {
        override fun logLine(): String = "viewer_link: event=start | linkEpoch=$linkEpoch"
    }

    data class LinkLost(
        override val linkEpoch: Int,
        val sinceFrameMs: Long,
    ) : ViewerFrameAgeEvent() {
        override fun logLine(): String =
            "viewer_link: event=lost | linkEpoch=$linkEpoch | sinceFrameMs=$sinceFrameMs"
    }

    data class LinkRestored(
        override val linkEpoch: Int,
        val lostForMs: Long,
    ) : ViewerFrameAgeEvent() {
        override fun logLine(): String =
            "viewer_link: event=restored | linkEpoch=$linkEpoch | lostForMs=$lostForMs"
    }

    data class PlayoutBase(
        override val linkEpoch: Int,
        val delayMs: Long,
    ) : ViewerFrameAgeEvent() {
        /**
         * The field is delayMs but the logged key is playoutDelayMs, so anything parsing these
         * lines must match that key.
         */
        override fun logLine(): String =
            "viewer_link: event=playout_base | linkEpoch=$linkEpoch | playoutDelayMs=$delayMs"
    }

    data class StaleEntered(
        val cause: ViewerStaleCause,
        val sinceFrameMs: Long,
        val thresholdMs: Long,
        override val linkEpoch: Int,
        val episode: Int,
    ) : ViewerFrameAgeEvent() {
        /**
         * Fields are printed in a fixed order that differs from the constructor's: cause comes
         * first, and linkEpoch and episode come last.
         */
        override fun logLine(): String =
            "viewer_stale: event=enter | cause=${cause.label} | sinceFrameMs=$sinceFrameMs" +
                " | thresholdMs=$thresholdMs | linkEpoch=$linkEpoch | episode=$episode"
    }

    data class StaleCleared(
        val reason: ViewerStaleClearReason,
        val fromCause: ViewerStaleCause,
        val staleForMs: Long,
        val gapMs: Long,
        override val linkEpoch: Int,
        val recoveries: Int,
    ) : ViewerFrameAgeEvent() {
        override fun logLine(): String =
            "viewer_stale: event=clear | reason=${reason.label} | fromCause=${fromCause.label}" +
                " | staleForMs=$staleForMs | gapMs=$gapMs | linkEpoch=$linkEpoch | recoveries=$recoveries"
    }

    data class StaleCauseChanged(
        val cause: ViewerStaleCause,
        val sinceFrameMs: Long,
        override val linkEpoch: Int,
    ) : ViewerFrameAgeEvent() {
        /**
         * Unlike StaleEntered, this line logs no threshold or episode, only the new cause,
         * sinceFrameMs and linkEpoch.
         */
        override fun logLine(): String =
            "viewer_stale: event=cause | cause=${cause.label} | sinceFrameMs=$sinceFrameMs" +
                " | linkEpoch=$linkEpoch"
    }
}
