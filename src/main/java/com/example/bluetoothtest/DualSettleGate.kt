package com.example.bluetoothtest

import java.util.concurrent.atomic.AtomicLong

/**
 * Двойной транспорт: минимальная пауза между закрытием LE CoC-комплекта и
 * следующей установкой дуального соединения.
 */
class DualSettleGate(
    private val clockMs: () -> Long,
    private val settleMs: Long = SETTLE_MS,
) {
    private val lastClosedAtMs = AtomicLong(NEVER)

    /** Комплект только что закрылся — стартуем отсчёт. */
    fun noteClosed() {
        lastClosedAtMs.set(clockMs())
    }

    /**
     * Сколько ещё дожидаться следующего дуала; 0 — идти сейчас.
     * «Никогда не закрывался» = 0. Результат всегда в пределах 0..settleMs.
     */
    fun waitMs(): Long {
        val stamp = lastClosedAtMs.get()
        if (stamp == NEVER) return 0L
        // The clamp keeps the result within 0..settleMs even if the clock steps back. For example,
        // closed at 1000 with settle 1500 and now 2000 gives 500.
        return (stamp + settleMs - clockMs()).coerceIn(0L, settleMs)
    }

    companion object {
        private const val NEVER = Long.MIN_VALUE

        /** Пауза по умолчанию. */
        const val SETTLE_MS = 1_500L
    }
}
