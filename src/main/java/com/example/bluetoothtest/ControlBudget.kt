package com.example.bluetoothtest

/**
 * Control-path budget: a token bucket plus a ten-minute window for control bundles,
 * a 60-second window on cancels, and an hourly window per bundle id on wants.
 */
class ControlBudget(
    private val limits: MessagingV2Limits,
    private val nowMs: () -> Long
) {
    private val controls = ArrayDeque<Long>()
    /**
     * The bucket starts full, so up to controlBurst controls pass at once.
     */
    private var tokens = limits.controlBurst.toDouble()
    private var tokensAtMs = nowMs()
    private val cancels = ArrayDeque<Long>()
    private val wants = HashMap<String, ArrayDeque<Long>>()

    fun control(): Boolean {
        val now = nowMs()
        // The comparison is strict, so an entry exactly ten minutes old still counts.
        while (controls.isNotEmpty() && now - controls.first() > 10 * 60_000L) controls.removeFirst()
        // The window is checked before the refill, so a rejection here spends no token.
        if (controls.size >= limits.controlPerTenMinutes) return false
        // Example: with controlPerSecond 0.5, 4000 ms elapsed adds 2 tokens, capped at
        // controlBurst.
        val refill = (now - tokensAtMs) * limits.controlPerSecond / 1000.0
        tokens = minOf(limits.controlBurst.toDouble(), tokens + refill)
        tokensAtMs = now
        if (tokens < 1.0) return false
        tokens -= 1
        controls.addLast(now)
        return true
    }

    fun cancel(): Boolean {
        val now = nowMs()
        while (cancels.isNotEmpty() && now - cancels.first() > 60_000L) cancels.removeFirst()
        if (cancels.size >= limits.cancelPerMinute) return false
        cancels.addLast(now)
        return true
    }

    fun want(idHex: String): Boolean {
        val now = nowMs()
        val window = wants.getOrPut(idHex) { ArrayDeque() }
        while (window.isNotEmpty() && now - window.first() > 3_600_000L) window.removeFirst()
        if (window.size >= limits.wantPerBundlePerHour) return false
        window.addLast(now)
        // Bound memory: once the table grows large, purge windows the clock has emptied.
        if (wants.size > limits.wantPerBundlePerHour * 4 * 8) {
            wants.entries.removeAll { it.value.isEmpty() || now - it.value.last() > 3_600_000L }
        }
        return true
    }

    /**
     * Counts asymmetric operations per exchange; contacts always pass.
     */
    private var asymmetricOps = 0

    fun asymmetric(contact: Boolean, cost: Int = 1): Boolean {
        // Cost is added before the check and never reset here, so rejected and contact operations
        // still use up the allowance.
        asymmetricOps += cost
        return contact || asymmetricOps <= limits.asymmetricOpsPerExchange
    }
}
