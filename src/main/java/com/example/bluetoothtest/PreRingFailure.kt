package com.example.bluetoothtest

/** Decides how a call that failed before ringing is shown, and formats its log line. */
internal object PreRingFailure {
    enum class Presentation { CALL_ENDED, QUIET }

    /**
     * QUIET only for a failed incoming call with no call phase on an idle screen while quiet
     * mode is on; otherwise the full end-call sheet.
     */
    fun presentation(
        kind: CallEndText.Kind,
        phase: PrivateCallPhase?,
        idleScreen: Boolean,
        quietOn: Boolean,
    ): Presentation =
        if (quietOn && kind == CallEndText.Kind.INCOMING_FAILED && phase == null && idleScreen) {
            Presentation.QUIET
        } else {
            Presentation.CALL_ENDED
        }

    /**
     * The `call_pre_ring_failure` log line. The reason is the message's detail after ": " (or the
     * whole message), every run of characters outside [A-Za-z0-9_.-] folded to `_`, cut to 80
     * characters.
     */
    fun line(message: String, screen: String): String {
        // With no ": ", substringAfter returns blank and the whole message is used. "IOException:
        // socket closed" becomes "socket_closed".
        val reason = message
            .substringAfter(": ", "")
            .ifBlank { message }
            .trim()
            .replace(Regex("[^A-Za-z0-9_.-]+"), "_")
            .take(80)
        return "call_pre_ring_failure: quiet=true | reason=$reason" +
            " | screen=${screen.lowercase()}"
    }
}
