package com.example.bluetoothtest

/** Call and audio state dependencies used for call focus decisions. */
interface CallFocusApi {
    /** Current telephony call state. */
    fun telephonyCallState(): Int?
    /** Current audio mode; null when unavailable. */
    fun audioMode(): Int?
    /** Whether the host's foreground service is held. */
    fun foregroundServiceHeld(): Boolean
    /** Tries to acquire audio focus and returns the result. */
    fun requestFocus(): Int?
    /** Posts [block] after [delayMs]; returns a handle that cancels it. */
    fun postDelayed(delayMs: Long, block: () -> Unit): () -> Unit
    /** Records an event with its detail. */
    fun log(event: String, detail: String)
}
