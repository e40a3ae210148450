package com.example.bluetoothtest

/**
 * The wall-clock budgets the time-based queues size against: relay accumulation
 * (relayQueueBudgetMs) and playout prebuffer (playoutBudgetMs), both resolved
 * from DebugTunables.
 */
object TimeBasedSizing {

    /** Default relay accumulation depth. */
    const val DEFAULT_LATENCY_BUDGET_MS = 1500L

    /** Floor for the time-based queue capacity. */
    const val DEFAULT_FLOOR_MS = 400L

    /** 60 s latency-measurement window. */
    const val WINDOW_NS = 60_000_000_000L

    /** Relay-side accumulation budget. */
    fun relayQueueBudgetMs(): Long = DebugTunables.timeQueueBudgetMs

    /** Playout-side accumulation budget; falls back to the relay budget when unset. */
    fun playoutBudgetMs(): Long = DebugTunables.playoutTimeBudgetMs ?: DebugTunables.timeQueueBudgetMs
}
