package com.example.bluetoothtest

import android.media.AudioManager

/**
 * Drives one cellular-call audio-focus arbitration attempt and its single retry, with the
 * diagnostic logging and the matching focus action.
 *
 *  - `request` issues the initial request and handles the result (log + action).
 *  - A single bounded retry is scheduled [retryDelayMs] after a FAILED attempt, only once.
 *  - `onForegroundHeld` fires the pending retry immediately (cancelling the timer).
 *  - `cancel` cancels the pending retry and clears it.
 * A DELAYED result takes no retry; it waits.
 *
 * The Android plumbing (`requestAudioFocus`, audio/telephony reads, timer post/cancel) is behind
 * [CallFocusApi]. The refusal→action classification is [CallFocusRefusalPolicy]; the HOLD/RESUME
 * state is [CallFocusHold].
 */
class CallFocusArbiter(
    private val api: CallFocusApi,
    private val classifyRefusals: Boolean,
    private val onAction: (FocusAction) -> Unit,
    private val retryDelayMs: Long = RETRY_DELAY_MS,
) {
    /**
     * Written by the caller and by the timer callback, so reads must see the latest value.
     * Non-null means a retry is pending.
     */
    @Volatile
    private var cancelRetry: (() -> Unit)? = null
    /**
     * Never reset, so each arbiter retries at most once in its lifetime, even across later
     * request() calls.
     */
    @Volatile
    private var retryUsed = false

    /** Initial arbitration request. Returns whether focus was granted (the caller's availability signal). */
    fun request(): Boolean {
        return handle(api.requestFocus(), retryAttempt = false)
    }

    /** The form is held foreground: force the pending retry now (one shot). */
    fun onForegroundHeld() {
        // Run the canceller before retrying so the timer cannot fire a second attempt for the same
        // failure.
        val pending = cancelRetry ?: return
        pending()
        retry()
    }

    /** Cancel any pending retry. */
    fun cancel() {
        cancelRetry?.invoke()
        cancelRetry = null
    }

    private fun retry() {
        // Clear before requesting, so a later cancel() does not run a canceller that has already
        // fired.
        cancelRetry = null
        handle(api.requestFocus(), retryAttempt = true)
    }

    private fun handle(result: Int?, retryAttempt: Boolean): Boolean {
        // DELAYED, null and unknown codes all count as not granted.
        val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        val resultName = CallFocusRefusalPolicy.resultLabel(result)
        when (result) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                api.log(
                    "request",
                    "result=$resultName | granted=true | retry=$retryAttempt",
                )
            }
            AudioManager.AUDIOFOCUS_REQUEST_FAILED, AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                val audioMode = api.audioMode()
                // With classification off, every refusal counts as a cellular call and takes HOLD,
                // so no retry is ever scheduled.
                val refusal = if (classifyRefusals) CallFocusRefusalPolicy.classify(audioMode, api.telephonyCallState())
                    else FocusRefusal.CELLULAR_CALL
                val foregroundServiceHeld = api.foregroundServiceHeld()
                val common = "result=$resultName | granted=false | audioMode=${audioMode ?: "?"} | " +
                    "fgsHeld=$foregroundServiceHeld | retry=$retryAttempt"
                // Call evidence outranks DELAYED: a delayed result during a call still holds
                // rather than waits.
                if (refusal == FocusRefusal.CELLULAR_CALL) {
                    api.log("request", "$common | focus=${resultName}_cellular_call | action=HOLD")
                    onAction(FocusAction.HOLD)
                } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                    // Delayed grant: wait rather than retrying here.
                    api.log("request", "$common | focus=delayed_wait | action=NONE")
                } else if (!retryAttempt && !retryUsed) {
                    // Retry once, after the delay.
                    retryUsed = true
                    api.log(
                        "request",
                        "$common | focus=failed_not_foreground | action=NONE | next=retry_${retryDelayMs}ms",
                    )
                    // Only a first-attempt FAILED without call evidence reaches here. The returned
                    // canceller is the pending-retry marker.
                    cancelRetry = api.postDelayed(retryDelayMs, ::retry)
                } else {
                    api.log("request", "$common | focus=failed_not_foreground_final | action=NONE")
                }
            }
            else -> api.log("request", "result=$resultName | granted=$granted | retry=$retryAttempt")
        }
        return granted
    }

    companion object {
        /** The one bounded retry delay. */
        const val RETRY_DELAY_MS = 1_000L

    }
}

/** Hazard-book entry the call-focus diagnostics reference. */
internal const val CALL_FOCUS_ENTRY_ID = "android15-audio-focus-requires-top-or-fgs"
