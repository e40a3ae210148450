package com.example.bluetoothtest

import java.util.concurrent.atomic.AtomicReference

/**
 * Ownership gate for the parent stream during a join. Owner identity is an
 * opaque token; [UNGATED] is handed out while no gate is in effect.
 */
class ParentOwnership {

    @Volatile
    var gated: Boolean = false
        private set

    fun beginJoin(gated: Boolean) {
        this.gated = gated
        // Only the ENDED sentinel is cleared, so claims work again in a new join; a token still
        // held stays in place.
        ref.compareAndSet(ENDED, null)
    }

    /** Returns the owner token, or null if another owner holds it or the join has ended. */
    fun claim(): Any? {
        // Ungated callers all share one token, which release() ignores, so any number may hold it
        // at once.
        if (!gated) return UNGATED
        val token = Any()
        // Fails while another token or ENDED is stored, so at most one gated owner exists.
        return if (ref.compareAndSet(null, token)) token else null
    }

    fun release(token: Any) {
        if (token !== UNGATED) ref.compareAndSet(token, null)
    }

    /** Ends the join unless an owner holds it. True when ungated, unowned,
     *  or already ended. */
    fun endJoinIfUnowned(): Boolean {
        if (!gated) return true
        // The second test makes repeated calls return true; false means an owner token is held.
        return ref.compareAndSet(null, ENDED) || ref.get() === ENDED
    }

    fun owned(): Boolean {
        val current = ref.get()
        return current != null && current !== ENDED
    }

    private val ref = AtomicReference<Any?>(null)

    companion object {
        val UNGATED = Any()

        // The "join already ended" sentinel — not an owner token.
        private val ENDED = Any()
    }
}
