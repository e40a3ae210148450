package com.example.bluetoothtest

import java.util.concurrent.Delayed
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Single daemon IO thread for sealed records.
 *
 * All tasks check [WipeGuard.active] before running: delayed tasks
 * queued before an emergency wipe must not resurrect material afterwards.
 */
object SealedRecordsWorker {
    @Volatile
    private var executor: ScheduledThreadPoolExecutor = newExecutor()

    private fun newExecutor(): ScheduledThreadPoolExecutor =
        ScheduledThreadPoolExecutor(1) { runnable ->
            Thread(runnable, "SealedRecords").apply { isDaemon = true }
        }.apply {
            // Delayed tasks still queued at shutdown are dropped rather than run, so a wipe never
            // waits for them.
            executeExistingDelayedTasksAfterShutdownPolicy = false
            // Cancelled tasks leave the queue at once, so they do not count as pending in
            // awaitIdleForTest.
            removeOnCancelPolicy = true
        }

    fun execute(task: () -> Unit) {
        schedule(0L, task)
    }

    fun schedule(delayMs: Long, task: () -> Unit) {
        try {
            executor.schedule({
                // The guard is checked when the task runs, not when it is scheduled, so work
                // queued before a wipe is skipped.
                if (!WipeGuard.active) {
                    // A failing task is swallowed here; nothing reads the returned future.
                    runCatching { task() }
                }
            }, delayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            // Shutdown during/after wipe: drop the task.
        }
    }

    /**
     * Shut the worker down and wait for in-flight work. Returns true when it
     * finished within [timeoutMs].
     */
    fun drainForWipe(timeoutMs: Long): Boolean {
        // Read the volatile once so shutdown and await act on the same executor even if it is
        // replaced meanwhile.
        val current = executor
        current.shutdown()
        // Interruption or any other failure while waiting counts as not finished.
        return runCatching { current.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS) }
            .getOrDefault(false)
    }

    /** After a wipe, create a fresh executor if the old one was shut down. */
    @Synchronized
    fun reopenAfterWipe() {
        // Only a shut-down executor is replaced, so a call without a prior wipe keeps queued work.
        if (executor.isShutdown) {
            executor = newExecutor()
        }
    }

    internal fun awaitIdleForTest(timeoutMs: Long = 10_000L) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val queue = executor.queue
            // Tasks due within one second count as pending. Longer-delayed tasks are ignored, so
            // idle is not held up by them.
            val due = queue.any { (it as Delayed).getDelay(TimeUnit.MILLISECONDS) < 1_000L }
            if (!due && executor.activeCount == 0) return
            Thread.sleep(5L)
        }
        error("SealedRecordsWorker still busy")
    }

    internal fun resetForTest() {
        // Queued tasks are discarded, not run.
        executor.shutdownNow()
        executor = newExecutor()
    }
}
