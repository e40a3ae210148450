package com.example.bluetoothtest

/**
 * Бюджеты времени на установку дуального соединения.
 */
object DualSetupBudget {
    const val INCOMING_HANDSHAKE_MS = 20_000L

    /** Окно фазы установки CoC-комплекта. */
    const val COC_PHASE_MS = 9_000L

    /**
     * Дедлайн фазы CoC: [startMs] + [COC_PHASE_MS], но не позже внешнего
     * дедлайна [outerDeadlineMs] (который сам не раньше [startMs]).
     */
    fun cocDeadline(startMs: Long, outerDeadlineMs: Long?): Long {
        val own = startMs + COC_PHASE_MS
        // The outer deadline is first raised to startMs, so the result is never before start. For
        // example, start 100 and outer 50 gives 100.
        return if (outerDeadlineMs == null) own else minOf(own, outerDeadlineMs.coerceAtLeast(startMs))
    }
}
