package com.example.bluetoothtest

import android.os.Looper
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

/**
 * Runs audio commands serialized under one lock, optionally off the main thread, with a watchdog that logs a
 * machine-parseable `event=stalled` line when a command runs longer than [watchdogMs].
 */
class AudioCommandQueue(
    private val watchdogMs: Long = WATCHDOG_MS,
    private val slowMs: Long = SLOW_MS,
    private val isMainThread: () -> Boolean = Companion::currentThreadIsMain,
    private val offloadEnabled: () -> Boolean = { AudioSwitches.offMainThread },
    private val sink: (String) -> Unit = { Log.i("BluetoothVideo", it) },
) {
    private val lock = ReentrantLock()
    private val sequence = AtomicLong()
    // A single worker thread runs posted commands in submission order. Daemon threads do not keep
    // the process alive.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor(daemonThreads("AudioCommands"))
    private val watchdog: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(daemonThreads("AudioCommandWatchdog"))

    /** Runs [block] inline on the calling thread. */
    fun <T> run(name: String, block: () -> T): T = timed(name, from = if (isMainThread()) "main" else "other", mode = "inline", block)

    /** Serializes [block] on the command worker; logs its failure if it throws. */
    fun post(name: String, block: () -> Unit) {
        // Read before the hand-off, because on the worker thread this would never be main.
        val requestedFrom = if (isMainThread()) "main" else "other"
        worker.execute {
            val result = runCatching { timed(name, requestedFrom, mode = "queued", block) }
            result.exceptionOrNull()?.let { error ->
                sink("BENCHMARK audio_command: name=$name | event=failed | error=${error.javaClass.simpleName}: ${error.message}")
            }
        }
    }

    /**
     * Command boundary: an owned main-thread mutation goes to the worker when the switch is
     * on; everything else runs inline on its existing thread.
     */
    fun offload(name: String, block: () -> Unit) = when {
        !offloadEnabled() || !isMainThread() -> run(name, block)
        else -> post(name, block)
    }

    /**
     * The result-delivering form of [offload]: the result is delivered to [onResult] — posted
     * as a command when offloaded, invoked inline when not.
     *
     * An exception from [block] is delivered as the failure of that command, never thrown at
     * the caller.
     */
    fun <T> offloadForResult(name: String, block: () -> T, onResult: (Result<T>) -> Unit) {
        // On both paths, a throw from block reaches onResult and is never thrown at the caller. On
        // the queued path, a throw from onResult is only logged by post.
        if (!offloadEnabled() || !isMainThread()) onResult(runCatching { run(name, block) }) else post(name) { onResult(runCatching(block)) }
    }

    /**
     * Serializes [block] on the command worker and delivers its `Result` to [onResult] on the
     * worker thread.
     */
    fun <T> postForResult(name: String, block: () -> T, onResult: (Result<T>) -> Unit) {
        post(name) { onResult(runCatching(block)) }
    }

    fun shutdown() {
        worker.shutdown()
        // shutdownNow drops pending stall alarms, while worker.shutdown still lets queued commands
        // finish.
        watchdog.shutdownNow()
    }

    private fun <T> timed(name: String, from: String, mode: String, block: () -> T): T {
        val id = sequence.incrementAndGet()
        val started = System.nanoTime()
        // Armed before taking the lock, so time spent waiting for the lock counts toward a stall.
        // It runs on its own thread so it can fire while the command blocks.
        val arm = watchdog.schedule({
            sink("BENCHMARK audio_command: name=$name | id=$id | event=stalled | after_ms=$watchdogMs | from=$from | mode=$mode")
        }, watchdogMs, TimeUnit.MILLISECONDS)
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
            // cancel(false) does not interrupt a stall line that is already being written.
            arm.cancel(false)
            val ms = (System.nanoTime() - started) / 1_000_000L
            // Logs slow commands, and also every inline main-thread command whatever its length.
            // For example, 40 ms inline on main logs with slow=false.
            if (ms >= slowMs || from == "main" && mode == "inline") {
                sink("BENCHMARK audio_command: name=$name | id=$id | event=done | ms=$ms | from=$from | mode=$mode | slow=${ms >= slowMs}")
            }
        }
    }

    companion object {
        const val SLOW_MS: Long = 100L
        const val WATCHDOG_MS: Long = 3_000L
        val shared: AudioCommandQueue by lazy { AudioCommandQueue() }

        private fun daemonThreads(name: String) = ThreadFactory { runnable -> Thread(runnable, name).apply { isDaemon = true } }

        /**
         * If the main Looper cannot be queried, the current thread counts as not main.
         */
        private fun currentThreadIsMain(): Boolean = runCatching { Looper.getMainLooper().thread == Thread.currentThread() }.getOrDefault(false)
    }
}
