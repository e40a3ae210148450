package com.example.bluetoothtest

import android.os.Handler

/**
 * Self-scheduling loop around a [ThermalHeadroomSampler]. [ensureRunning] starts the loop; it ticks
 * at the sampler's effective sample interval, reports due decisions through [onDecision], and stops
 * itself when monitoring becomes inactive (resetting the sampler) or the sampler has stopped.
 */
class ThermalHeadroomSamplerDriver(
    private val sampler: ThermalHeadroomSampler,
    private val scheduler: TickScheduler,
    private val isActive: () -> Boolean,
    private val onDecision: (decisionHeadroom: Float?, sampler: ThermalHeadroomSampler) -> Unit,
) {
    /**
     * ensureRunning may run on a different thread from the handler loop.
     */
    @Volatile
    private var running = false
    private val loop = object : Runnable {
        override fun run() {
            // Going inactive ends the loop and resets the sampler, so the next start begins a
            // fresh warmup window.
            if (!isActive()) {
                running = false
                sampler.reset()
                return
            }
            val result = sampler.tick()
            if (result.decisionDue) onDecision(result.decisionHeadroom, sampler)
            // A stopped sampler ends the loop, and ensureRunning will not restart it until reset.
            if (sampler.stopped) {
                running = false
                return
            }
            scheduler.postDelayed(sampler.config.effectiveSampleIntervalMs, this)
        }
    }

    val isRunning: Boolean get() = running

    fun ensureRunning() {
        // This guard keeps a second loop from being posted while one is running.
        if (running || sampler.stopped || !isActive()) return
        running = true
        scheduler.postDelayed(0L, loop)
    }

    companion object {
        fun handlerScheduler(handler: Handler): TickScheduler = TickScheduler { delayMs, task -> handler.postDelayed(task, delayMs) }
    }
}
