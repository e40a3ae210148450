/*
 * Schedules a one-shot hang callback after a delay on one shared daemon thread, and gives a fixed
 * 800 ms slowness test. Callers get back a ScheduledFuture they can cancel to disarm the callback
 * before it fires.
 */
package com.example.bluetoothtest

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object DecoderConfigureWatch {
    /**
     * One thread runs every callback in turn, so a slow onHang delays later ones; daemon status
     * keeps it from holding the process alive.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "DecoderConfigureWatch").apply {
            isDaemon = true
        }
    }

    fun watch(
        hangMs: Long,
        onHang: () -> Unit,
    ): ScheduledFuture<*> {
        val future = scheduler.schedule(
            Runnable {
                // Exceptions from onHang are discarded, so the future completes normally.
                runCatching {
                    onHang()
                }
            },
            hangMs,
            TimeUnit.MILLISECONDS,
        )
        return future
    }

    /**
     * The test is strictly greater: 800 is not slow, 801 is.
     */
    fun isSlow(elapsedMs: Long): Boolean = elapsedMs > 800L
}
