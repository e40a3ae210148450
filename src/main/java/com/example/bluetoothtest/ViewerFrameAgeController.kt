package com.example.bluetoothtest

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView

/**
 * Keeps the [ViewerFrameAgeMonitor] live while the viewer screen is up, repaints the stale
 * overlay every [TICK_MS] (logcat gets a line at most once a second), and turns the monitor's
 * events into log lines.
 */
class ViewerFrameAgeController(
    private val handler: Handler,
    private val views: Views,
    private val texts: Texts,
    private val isWatchScreen: () -> Boolean,
    private val isForeground: () -> Boolean,
    /** The host rebuilds its frame badge here. */
    private val onStateChanged: () -> Unit,
    /** Hides the screen's progress overlay when the stale overlay takes over. */
    private val hideLegacyOverlay: () -> Unit,
    private val clockNs: () -> Long = System::nanoTime,
) {
    val monitor = ViewerFrameAgeMonitor()
    /**
     * After stop(), or with the setting off, every event handler below does nothing until
     * startViewing.
     */
    private val active: Boolean get() = enabled && ticking

    /** The setting, latched for the whole run. */
    var enabled = false
        private set

    private var ticking = false
    private var staleShown = false
    private var shownBadge: ViewerBadgeKind = ViewerBadgeKind.NONE

    // Last text shown, so repaints happen only on an actual change.
    private var lastLabel = ""
    private var legacyNote = ""

    private var lastLogNs = 0L

    /** A fresh run starts here. */
    fun startViewing(enabled: Boolean) {
        // Clears any tick and overlay left from an earlier run, so two ticks are never posted at
        // once.
        stop()
        this.enabled = enabled
        if (!enabled) return
        monitor.startViewing(clockNs(), isForeground())
        // Zero means no snapshot line yet this run, so the first refresh logs one at once.
        lastLogNs = 0L
        ticking = true
        handler.postDelayed(tick, TICK_MS)
    }

    /** Stops ticking and hides the overlay. */
    fun stop() {
        ticking = false
        handler.removeCallbacks(tick)
        if (staleShown) {
            staleShown = false
            shownBadge = ViewerBadgeKind.NONE
            onStateChanged()
        }
        hideAll()
    }

    fun onLinkStarted() {
        if (!active) return
        monitor.linkStarted()
        refresh()
    }

    fun onLinkLost() {
        if (!active) return
        monitor.linkLost(clockNs())
        refresh()
    }

    /** The renderer actually put a new video picture on screen — the freshness heartbeat. */
    fun onFramePresented() {
        if (!active) return
        monitor.onFramePresented(clockNs())
        // While fresh, a frame does not repaint; the next tick picks it up within 250 ms. While
        // stale, repainting now clears the overlay without waiting.
        if (staleShown) refresh()
    }

    fun onPaused() {
        if (!active) return
        monitor.onPaused(clockNs())
        refresh()
    }

    fun onResumed() {
        if (!active) return
        monitor.onResumed(clockNs())
        refresh()
    }

    fun onEnded() {
        if (!active) return
        monitor.onEnded(clockNs())
        refresh()
    }

    /** Coming back to the foreground re-evaluates immediately. */
    fun onForeground(foreground: Boolean) {
        if (!active) return
        monitor.onForeground(foreground, clockNs())
        // Only a return to the foreground repaints at once; leaving it waits for the next tick.
        if (foreground) refresh()
    }

    /**
     * Lets the staleness story overwrite whatever progress line arrives while it is on screen.
     *
     * @return true when the legacy title/note views were claimed; the caller must not touch them.
     */
    fun interceptOverlay(message: String): Boolean {
        // False leaves the progress line to the caller whenever the stale overlay is not up.
        if (!active || !staleShown) return false
        if (message != legacyNote) {
            legacyNote = message
            renderNote()
        }
        return true
    }

    /** What the frame badge should say, or null while the stream is fresh. */
    fun chipText(): String? =
        if (active && staleShown)
            if (shownBadge == ViewerBadgeKind.SIGNAL_LOST) texts.chipSignalLost() else texts.chipStalled()
        else null

    fun refresh() {
        if (!active) return
        val nowNs = clockNs()
        // At most one snapshot line per second, for example at 0 s, then 1.0 s, not 0.25 s.
        val log = lastLogNs == 0L || nowNs - lastLogNs >= LOG_INTERVAL_NS
        val snapshot = monitor.snapshot(nowNs, resetWindow = log)

        val prefix = if (BuildConfig.DEBUG) "BENCHMARK " else ""
        // Events are drained on every refresh, so each is logged once and none waits for the
        // one-second throttle.
        for (event in monitor.drainEvents()) Log.i("BluetoothVideo", prefix + event.logLine())
        if (log && isWatchScreen()) {
            // The clock advances only when the line is actually written off the watch screen
            // check.
            lastLogNs = nowNs
            Log.i("BluetoothVideo", prefix + snapshot.logLine())
        }
        render(snapshot)
    }

    private fun render(snapshot: ViewerFrameAgeSnapshot) {
        val v = views
        val plan = ViewerStaleUiPlan.of(snapshot, foreground = isForeground())
        val stale = plan.stale
        // Computed before staleShown and shownBadge are overwritten below.
        val changed = stale != staleShown || plan.badge != shownBadge

        if (stale) {
            // Hide the legacy overlay when the stale overlay first appears.
            if (!staleShown) {
                hideLegacyOverlay()
                // A note from before the overlay appeared is dropped; only messages intercepted
                // since then show.
                legacyNote = ""
            }
            setText(
                v.title,
                if (plan.badge == ViewerBadgeKind.SIGNAL_LOST) texts.signalLost() else texts.pictureStalled(),
            )
            setText(
                v.detail,
                texts.lastPicture(ViewerFrameAgeText.age(snapshot.sinceFrameMs)),
            )
            // Runs after the title is set, because it compares the note against the title text.
            renderNote()
            setVisible(v.scrim, true)
            setVisible(v.badge, true)
            setVisible(v.progress, true)
            setVisible(v.label, false)
        } else {
            setVisible(v.scrim, false)
            setVisible(v.badge, false)
            if (plan.showLabel) {
                val text = texts.lastUpdate(ViewerFrameAgeText.age(snapshot.sinceFrameMs))
                if (text != lastLabel) {
                    lastLabel = text
                    setText(v.label, text)
                }
            }
            setVisible(v.label, plan.showLabel)
        }
        staleShown = stale
        shownBadge = plan.badge
        // Fires after the fields are updated, so chipText already returns the new state.
        if (changed) onStateChanged()
    }

    private fun renderNote() {
        val v = views
        setText(v.note, legacyNote)
        // Show the note only when it adds something a viewer did not already read in the title.
        setVisible(v.note, legacyNote.isNotBlank() && legacyNote != v.title.text.toString())
    }

    private fun hideAll() {
        val v = views
        setVisible(v.scrim, false)
        setVisible(v.badge, false)
        setVisible(v.label, false)
        legacyNote = ""
        // Clearing the cache forces the label text to be written when it next appears.
        lastLabel = ""
    }

    // View.setText and visibility are not free; assign only on an actual change.
    private fun setText(view: TextView, text: String) {
        // Compared as strings because TextView text is a CharSequence.
        if (view.text.toString() != text) view.text = text
    }

    private fun setVisible(view: View, visible: Boolean) {
        // GONE rather than INVISIBLE, so hidden views take no layout space.
        val wanted = if (visible) View.VISIBLE else View.GONE
        if (view.visibility != wanted) view.visibility = wanted
    }

    /** The dialog's views. */
    class Views(
        val scrim: View,
        val badge: View,
        val progress: View,
        val title: TextView,
        val detail: TextView,
        val note: TextView,
        val label: TextView,
    )

    /** The strings the viewer fills in. */
    interface Texts {
        fun pictureStalled(): String
        fun signalLost(): String
        fun lastPicture(age: String): String
        fun lastUpdate(age: String): String
        fun chipStalled(): String
        fun chipSignalLost(): String
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!ticking) return
            // Leaving the watch screen ends the run; only startViewing restarts ticking.
            if (!isWatchScreen()) {
                stop()
                return
            }
            refresh()
            // The delay starts after refresh finishes, so the period is 250 ms plus refresh time.
            handler.postDelayed(this, TICK_MS)
        }
    }

    private companion object {
        const val TICK_MS = 250L
        const val LOG_INTERVAL_NS = 1_000_000_000L
    }
}
