package com.example.bluetoothtest

/**
 * The gesture rules behind the hold-to-record button. Holding the mic button records; releasing
 * sends, unless the finger slid far enough left to cancel it, or the press was too brief.
 */
object VoiceNoteGesture {
    /** Horizontal slide (in dp, leftward) past which a press cancels instead of sending. */
    const val CANCEL_SLIDE_DP = 96f

    /** Presses shorter than this are treated as too short to send. */
    const val MIN_MS = 800L

    /** Matches the recorder's hard stop. */
    const val MAX_MS = 2 * 60 * 1000L

    enum class Decision { SEND, CANCELLED, TOO_SHORT }

    fun pressDecision(
        durationMs: Long,
        slideLeftDp: Float,
    ): Decision = when {
        // Cancel is checked before duration, so a brief press that also slid left reports
        // CANCELLED rather than TOO_SHORT.
        slideLeftDp >= CANCEL_SLIDE_DP -> Decision.CANCELLED
        durationMs < MIN_MS -> Decision.TOO_SHORT
        else -> Decision.SEND
    }

    /** "0:07", "1:52". */
    fun clock(ms: Long): String {
        // Negative input shows as "0:00"; 112_000 ms gives 112 s, shown as "1:52".
        val total = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(total / 60, total % 60)
    }
}
