package com.example.bluetoothtest

/** Tracks whether the current attempt and the current session have become active. */
class ReceiverActivityFlags {
    var session: Boolean = false; private set
    /**
     * attempt has a public setter; session changes only through onActive and newSession.
     */
    var attempt: Boolean = false

    /** Clears the attempt flag at the start of an attempt. */
    fun startAttempt() { attempt = false }

    /** Marks both the attempt and the session active. */
    fun onActive() { session = true; attempt = true }

    /** Resets both flags for a fresh session. */
    fun newSession() { session = false; attempt = false }
}
