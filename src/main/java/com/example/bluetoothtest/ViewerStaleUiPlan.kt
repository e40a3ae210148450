package com.example.bluetoothtest

/**
 * What the viewer pane shows for one frame-age sample: the header badge while the picture is
 * stale (`link_lost` → SIGNAL_LOST, anything else → PICTURE_STALLED), and the label only while
 * the picture is live and the pane is foregrounded.
 */
data class ViewerStaleUiPlan(val badge: ViewerBadgeKind, val showLabel: Boolean) {
    /**
     * True exactly when a badge shows, and only the STALE branch sets a badge.
     */
    val stale: Boolean get() = badge != ViewerBadgeKind.NONE

    companion object {
        fun of(snapshot: ViewerFrameAgeSnapshot, foreground: Boolean): ViewerStaleUiPlan = when {
            // Stale is checked first, so the badge shows even when the pane is in the background.
            snapshot.state == ViewerPictureState.STALE ->
                ViewerStaleUiPlan(
                    if (snapshot.cause == ViewerStaleCause.LINK_LOST) ViewerBadgeKind.SIGNAL_LOST
                    else ViewerBadgeKind.PICTURE_STALLED,
                    showLabel = false,
                )
            // WAITING, PAUSED, ENDED, and LIVE in the background all fall through to no badge and
            // no label.
            snapshot.state == ViewerPictureState.LIVE && foreground ->
                ViewerStaleUiPlan(ViewerBadgeKind.NONE, showLabel = true)
            else -> ViewerStaleUiPlan(ViewerBadgeKind.NONE, showLabel = false)
        }
    }
}
