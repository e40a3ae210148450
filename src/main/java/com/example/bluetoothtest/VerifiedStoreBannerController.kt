/*
 * Keeps a banner in step with the verified-contact store's reported problem. start() subscribes to
 * store change notices and runs a first check. Each check reads the problem and retry deadline on
 * a single worker thread, then show() on the main thread sets the text, the reset button and,
 * while retrying, the next delayed check. stop() drops pending checks and the subscription, and
 * close() also shuts the worker down, after which refresh does nothing. The reset button opens a
 * confirmation dialog whose positive action resets the store on the worker and then checks again.
 */
package com.example.bluetoothtest

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VerifiedStoreBannerController(private val activity: Activity, private val banner: View,
        private val text: TextView, private val reset: View) {

    /**
     * Set and read only on the main thread; results that land after stop() are dropped by the
     * check in refresh().
     */
    private var running = false
    /**
     * Unsubscribe handle returned by watchStoreProblems; null when the subscription threw or the
     * controller is stopped.
     */
    private var stopWatching: (() -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    private val checkAgain = Runnable { refresh() }
    /**
     * One thread, so store probes and resets run one at a time in submission order; null after
     * close().
     */
    private var worker: ExecutorService? = Executors.newSingleThreadExecutor()

    private val security: SecurityUi get() = SecurityUiBackend.current

    init { reset.setOnClickListener { confirmReset() } }

    fun start() {
        // A second start() only rechecks, so the store is never watched twice.
        if (running) { refresh(); return }
        running = true
        val context = activity.applicationContext
        // Each store notice posts the same Runnable to the main thread; if subscribing throws, the
        // banner still gets this first check but no later notices.
        stopWatching = runCatching { security.watchStoreProblems(context) { handler.post(checkAgain) } }.getOrNull()
        refresh()
    }

    fun stop() {
        running = false
        // Removes a delayed recheck already queued by show(), so no check fires after stop().
        handler.removeCallbacks(checkAgain)
        stopWatching?.invoke()
        stopWatching = null
    }

    fun close() {
        stop()
        worker?.shutdownNow()
        worker = null
    }

    private fun refresh() {
        // After close() the worker is null and a refresh, including one posted by a finished
        // reset, is silently skipped.
        val executor = worker ?: return
        val context = activity.applicationContext
        // The store probe runs on the worker thread; the result is shown on the main thread.
        executor.execute {
            val problem = runCatching { security.storeProblem(context) }.getOrNull()
            val dueInMs = runCatching { security.storeRetryDueInMs(context) }.getOrNull()
            // A failed probe counts as no problem (NONE) and a failed deadline read as null.
            handler.post { if (running) show(bannerFor(problem), dueInMs) }
        }
    }

    private fun show(state: StoreBanner, retryDueInMs: Long?) {
        banner.visibility = if (state == StoreBanner.NONE) View.GONE else View.VISIBLE
        when (state) {
            StoreBanner.NONE -> Unit
            StoreBanner.RETRYING -> text.setText(R.string.home_verified_store_temporary)
            StoreBanner.RESET_REQUIRED -> text.setText(R.string.home_verified_store_corrupt)
        }
        reset.visibility = if (state == StoreBanner.RESET_REQUIRED) View.VISIBLE else View.GONE
        // Clearing first keeps at most one pending recheck. Example: RETRYING with 1500 ms due
        // rechecks in 1750 ms, while NONE or RESET_REQUIRED schedules nothing.
        handler.removeCallbacks(checkAgain)
        VerifiedStoreRecovery.nextCheckInMs(state, retryDueInMs)?.let {
            handler.postDelayed(checkAgain, it)
        }
    }

    private fun confirmReset() {
        MaterialAlertDialogBuilder(activity)
            .setIcon(R.drawable.ic_warning)
            .setMessage(R.string.verify_store_reset_confirm)
            .setPositiveButton(R.string.home_verified_store_reset) { _, _ ->
                val context = activity.applicationContext
                // A reset that throws is ignored; the store is checked again either way.
                worker?.execute {
                    runCatching { security.resetVerifiedContacts(context) }
                    handler.post { refresh() }
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    companion object {
        /**
         * Maps a [StoreProblem] to the banner shown to the person; no problem
         * means no banner.
         */
        internal fun bannerFor(problem: StoreProblem?): StoreBanner = when (problem) {
            null -> StoreBanner.NONE
            StoreProblem.TEMPORARY -> StoreBanner.RETRYING
            StoreProblem.CORRUPT -> StoreBanner.RESET_REQUIRED
        }
    }
}
