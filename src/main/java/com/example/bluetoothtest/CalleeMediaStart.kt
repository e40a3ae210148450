package com.example.bluetoothtest

/**
 * The callee's join-accept sequencer. Media starts only when the call is
 * accepted AND the caller's requirement is met (reveal admitted, or none
 * were required). A block is a permanent veto. State is guarded by the
 * object's monitor lock, and media starts at most once.
 */
class CalleeMediaStart(private val revealRequired: Boolean) {
    private var accepted = false
    private var admitted = false
    private var blocked = false
    private var started = false

    /** @return true if media start is now authorized. */
    @Synchronized
    fun onAccepted(): Boolean {
        accepted = true
        return decide()
    }

    /** @return true if media start is now authorized. */
    @Synchronized
    fun onRevealAdmitted(): Boolean {
        admitted = true
        return decide()
    }

    @Synchronized
    fun onBlocked() {
        // A block does not call decide(), but it makes every later call return false and clears
        // `held`.
        blocked = true
    }

    /** True while accepted but media has not started and no block arrived. */
    val held: Boolean
        @Synchronized get() = accepted && !started && !blocked

    /**
     * Only synchronized members call this, so the monitor is already held.
     */
    private fun decide(): Boolean {
        if (started || blocked) return false
        if (!accepted) return false
        // Without a reveal requirement, admission is ignored, and accept and admit may arrive in
        // either order.
        if (revealRequired && !admitted) return false
        // Once set, this makes every later call return false, so media starts at most once.
        started = true
        return true
    }
}
