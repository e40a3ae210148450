package com.example.bluetoothtest

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Self-wake waiter for a future with a deadline on an injected clock.
 *
 * Timed waits do not guarantee progress of that clock, so the wait runs in
 * short slices. After each slice it wakes, checks the caller's cancellation
 * predicate, and consults the injected clock before waiting again.
 */
internal object NativeDialWait {
    const val SLICE_MS: Long = 100L

    sealed interface Outcome<out T> {
        data class Done<T>(val value: T) : Outcome<T>
        object TimedOut : Outcome<Nothing>
        object Cancelled : Outcome<Nothing>
        data class Failed(val cause: Throwable?) : Outcome<Nothing>
    }

    fun <T> await(
        result: CompletableFuture<T>,
        deadlineAtMs: Long,
        nowMs: () -> Long,
        cancelled: () -> Boolean,
        sliceMs: Long = SLICE_MS,
    ): Outcome<T> {
        // Cancellation is checked before every slice, so a cancel is seen within about one slice.
        // A caller that is already cancelled gets Cancelled without the future being read.
        while (!cancelled()) {
            val remaining = deadlineAtMs - nowMs()
            // The deadline is judged only by nowMs, not by how long the slices actually took.
            if (remaining <= 0) return Outcome.TimedOut
            try {
                // Each wait is capped at min(remaining, sliceMs). For example, 250 ms left with
                // 100 ms slices gives waits of 100, 100 and then 50, provided nowMs advances in
                // step.
                return Outcome.Done(
                    result.get(minOf(remaining, sliceMs), TimeUnit.MILLISECONDS),
                )
            } catch (_: TimeoutException) {
                // Explicit wake: remaining time is recomputed from the caller's
                // clock, never assumed to equal sliceMs.
            } catch (e: ExecutionException) {
                // cause may be null, so Failed carries a nullable Throwable.
                return Outcome.Failed(e.cause)
            } catch (_: InterruptedException) {
                // We have just consumed and translated the interrupt. Restore
                // it so callers checking Thread.interrupted() can still see it.
                Thread.currentThread().interrupt()
                return Outcome.Cancelled
            }
        }
        return Outcome.Cancelled
    }
}
