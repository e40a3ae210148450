package com.example.bluetoothtest

/**
 * Reachability hints for a contact entry.
 */
object ContactReach {
    enum class Hint { RECOGNISABLE, ASK_TO_SCAN, SCAN_AGAIN, CALL_FROM_NEARBY }

    fun hint(
        recognitionOn: Boolean,
        holdsLease: Boolean,
        scannedBothWays: Boolean,
        meetAvailable: Boolean
    ): Hint = when {
        // Order matters: an inactive recognition setting or a held lease wins over every other
        // input.
        !recognitionOn || holdsLease -> Hint.RECOGNISABLE
        // A missing meet option is checked before scanning state.
        !meetAvailable -> Hint.CALL_FROM_NEARBY
        !scannedBothWays -> Hint.ASK_TO_SCAN
        else -> Hint.SCAN_AGAIN
    }

    /** A call-back may be awaited only for a recognisable contact. */
    fun mayWaitForCallBack(hint: Hint): Boolean = hint == Hint.RECOGNISABLE
}
