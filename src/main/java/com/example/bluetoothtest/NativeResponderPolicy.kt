package com.example.bluetoothtest

/**
 * Sender-side responder gate: decides whether a knock is served, answered
 * with the already armed listener, or refused.
 */
class NativeResponderPolicy(
    private val maxResponders: Int = 1,
    private val perHandleIntervalMs: Long = 10_000L,
) {
    data class Context(
        val eligible: Boolean,
        val accepting: Boolean,
        val freeDataPaths: Int,
        val upgradeBusy: Boolean,
    )

    sealed interface Decision {
        data class Serve(val nonceHex: String) : Decision
        data class Resend(val port: Int) : Decision
        data class Refuse(val reason: String) : Decision
    }

    private class Active(val handleKey: String, var port: Int?)

    private val active = HashMap<String, Active>()
    private val lastServed = HashMap<String, Long>()

    @Synchronized
    fun onKnock(handleKey: String, nonce: ByteArray, nowMs: Long, ctx: Context): Decision {
        /**
         * Key is lowercase hex, two digits per byte, so bytes 0x0A 0xFF give "0aff".
         */
        val nonceHex = nonce.joinToString("") { "%02x".format(it) }
        /**
         * Runs before every gate, so a repeated knock is not refused as "busy" by its own slot.
         */
        active[nonceHex]?.let { prior ->
            // Idempotent: resend the SAME listener, never spawn a second.
            return prior.port?.let { Decision.Resend(it) } ?: Decision.Refuse("pending")
        }
        if (!ctx.eligible) return Decision.Refuse("not_eligible")
        if (!ctx.accepting) return Decision.Refuse("not_accepting")
        if (ctx.freeDataPaths <= 0 || ctx.upgradeBusy) return Decision.Refuse("no_free_path")
        if (active.size >= maxResponders) return Decision.Refuse("busy")
        /**
         * Checked last, so a refused knock never advances this handle's timestamp.
         */
        lastServed[handleKey]?.let { last ->
            if (nowMs - last < perHandleIntervalMs) return Decision.Refuse("rate")
        }
        /**
         * Port stays null until armed; knocks in between get "pending".
         */
        active[nonceHex] = Active(handleKey, null)
        lastServed[handleKey] = nowMs
        /**
         * Only stale entries go, so the map can stay above 64.
         */
        if (lastServed.size > 64) {
            lastServed.entries.removeAll { nowMs - it.value >= perHandleIntervalMs }
        }
        return Decision.Serve(nonceHex)
    }

    @Synchronized
    fun armed(nonceHex: String, port: Int) {
        active[nonceHex]?.port = port
    }

    @Synchronized
    fun finished(nonceHex: String) {
        active.remove(nonceHex)
    }

    /**
     * A peer admitted under this nonce: the responder slot is released.
     * [lastServed] still refuses the handle for perHandleIntervalMs.
     */
    @Synchronized
    fun admitted(nonceHex: String) {
        active.remove(nonceHex)
    }

    @Synchronized
    fun activeCount(): Int = active.size
}
