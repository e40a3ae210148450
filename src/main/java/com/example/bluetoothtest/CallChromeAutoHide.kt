package com.example.bluetoothtest

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityManager

/**
 * Auto-hides in-call chrome during quiet stretches of an active call.
 *
 * [show] reveals, and once [enabled] the chrome hides again after [hideAfterMs] without a new
 * [show]. The views fade over [FADE_MS] rather than appearing/disappearing, and they become
 * invisible only once the fade completes.
 *
 * Hiding is suspended while touch exploration is on, so an assistive-technology user never loses
 * the controls they navigate by. [reset] stops auto-hide and restores the chrome. Every method
 * must be called on the main thread; the deferred hide rides the main-looper handler.
 */
class CallChromeAutoHide(
    private val views: () -> List<View>,
    private val hideAfterMs: Long = 4_000L,
    private val detailsShown: () -> Boolean = { false },
    private val toggleDetails: () -> Unit = {},
) {
    private val handler = Handler(Looper.getMainLooper())
    private val hidden = mutableSetOf<View>()
    private val hideRunnable = Runnable { hideNow() }

    var enabled: Boolean = false
        set(value) {
            field = value
            // Any change, on or off, restarts from fully shown chrome; turning it off leaves no
            // pending hide, because show() posts only while enabled.
            show()
        }

    /** Reveal the chrome and (re)start the quiet-period countdown. Call from any interaction. */
    fun show() {
        // Removing first keeps at most one pending hide, so repeated show() calls restart the
        // countdown instead of stacking.
        handler.removeCallbacks(hideRunnable)
        hidden.forEach { v ->
            v.animate().cancel()
            if (v.visibility == View.INVISIBLE) v.visibility = View.VISIBLE
            v.animate().alpha(1f).setDuration(FADE_MS).start()
        }
        // Once cleared, a fade-out end-action that still fires finds its view gone from hidden and
        // leaves it visible.
        hidden.clear()
        // A show() over a view that was mid-fade-out (tapped before its end-action ran) must win.
        views().forEach { if (it.alpha < 1f && it.visibility == View.VISIBLE) it.alpha = 1f }
        if (enabled) handler.postDelayed(hideRunnable, hideAfterMs)
    }

    /**
     * Deliberate video-surface input. While the chrome is hidden the first touch only reveals it.
     * Otherwise the details sheet is toggled: opening it keeps the chrome shown, closing it hides
     * the chrome.
     */
    fun toggle() {
        // While anything is hidden, a touch only reveals the chrome, so a tap on invisible
        // controls never opens the details sheet.
        if (!enabled || hidden.isNotEmpty()) {
            show()
            return
        }
        if (!detailsShown()) {
            toggleDetails()
            show()
        } else {
            toggleDetails()
            hideNow()
        }
    }

    /** Stop the timer, make the chrome visible, and suspend auto-hide. */
    fun reset() {
        handler.removeCallbacks(hideRunnable)
        enabled = false // the setter's show() restores visibility
    }

    /** Cancel animations and the pending hide for view teardown; visibility stays as-is. */
    fun release() {
        // Unlike reset(), this leaves enabled as it is and fades nothing back in.
        handler.removeCallbacks(hideRunnable)
        views().forEach { it.animate().cancel() }
        hidden.clear()
    }

    private fun hideNow() {
        if (!enabled) return
        // With no views there is no context to ask, so nothing is hidden.
        val anyView = views().firstOrNull() ?: return
        val context: Context = anyView.context ?: return
        // While a screen reader's touch exploration is active the chrome stays visible.
        val a11y = context.getSystemService(AccessibilityManager::class.java)
        if (a11y?.isTouchExplorationEnabled == true) return
        // Only currently VISIBLE views are faded and tracked, so show() restores just what this
        // pass hid.
        views().filter { it.visibility == View.VISIBLE }.forEach { v ->
            hidden += v
            v.animate().alpha(0f).setDuration(FADE_MS).withEndAction {
                // Only if still hidden: a tap mid-fade already restored it via show().
                if (v in hidden) v.visibility = View.INVISIBLE
            }.start()
        }
    }

    private companion object {
        const val FADE_MS = 220L
    }
}
