/*
 * Tunes a cpu-used step from per-frame encode times. record() fills a window of 30 samples, or 15
 * during a trial, and takes the 95th percentile. decide() then does one of four things: steps up
 * by one on overload, returns from a failed lower-step trial, starts a trial one step lower after
 * two calm windows, or leaves the step alone. A failed trial blocks its step for 20 s, doubling on
 * each later failure up to 320 s. applyThermalFloor can raise the step at any time and discards
 * the partial window.
 */
package com.example.bluetoothtest

/**
 * `libvpx-vp9` cpu-used 実効値の制御器。低速段の試行に失敗した段は、一定時間
 * 再び試さないよう封鎖する。
 */
internal class NativeEncoderSpeedGovernor(
    initialCpuUsed: Int,
    fps: Int,
    private val minCpuUsed: Int = MIN_REALTIME_CPU_USED,
    private val maxCpuUsed: Int = MAX_REALTIME_CPU_USED,
) {
    /**
     * Frame budget in ms, with fps below 1 treated as 1. For example, 30 fps gives 33.3 ms, so
     * overload means a p95 above 28.3 ms and headroom means a p95 below 15 ms.
     */
    private val budgetMs = 1_000.0 / fps.coerceAtLeast(1)
    private val window = DoubleArray(WINDOW_FRAMES)
    private var count = 0
    private var calmWindows = 0

    /** 熱制御が要求する cpu-used の下限。これより低い段へは試行しない。 */
    var thermalFloor = 0
        private set

    /** 低速段を試行中の戻り先の段。試行中でなければ null。 */
    private var trialFrom: Int? = null

    // 失敗した低速段は指数的に長く封鎖し、段の振動を避ける。
    private val blockedUntilNs = mutableMapOf<Int, Long>()
    private val blockDurationNs = mutableMapOf<Int, Long>()

    /** 段が変わらなかった連続窓数。 */
    var stableWindows = 0
        private set

    /** 最速段でも過負荷が続いた連続窓数。 */
    var overloadedAtFastestWindows = 0
        private set

    var cpuUsed = initialCpuUsed.coerceIn(minCpuUsed, maxCpuUsed)
        private set

    /** 低速段の試行中か。 */
    val trialInProgress: Boolean get() = trialFrom != null

    /**
     * 熱制御の下限を反映する。現在の段が下限より低ければ下限へ上げる。
     */
    fun applyThermalFloor(floor: Int): Int? {
        // Clamped only to 0..max, so a floor below minCpuUsed is recorded but cannot lower the
        // step, because change() clamps to minCpuUsed.
        val next = floor.coerceIn(0, maxCpuUsed)
        if (next == thermalFloor) return null
        thermalFloor = next
        if (next > cpuUsed) {
            // 制約側に逆らわない。低速段の試行と半端な窓は破棄する。
            trialFrom = null
            calmWindows = 0
            count = 0
            return change(next)
        }
        return null
    }

    /** 新しい値を返した時だけ、呼び出し側が libvpx の制御値を更新する。 */
    fun record(encodeMs: Double, nowNs: Long, mayUseMoreCpu: Boolean = true): Int? {
        // count is reset to 0 after every full window and by applyThermalFloor, so the index stays
        // below WINDOW_FRAMES.
        window[count++] = encodeMs
        val trial = trialFrom
        if (count < if (trial == null) WINDOW_FRAMES else TRIAL_FRAMES) return null

        val samples = window.copyOf(count)
        // The index is floor((n-1)*0.95): 27 (the 28th smallest) for 30 samples and 13 for 15
        // samples.
        val p95 = samples.sorted()[(count - 1) * 95 / 100]
        count = 0

        // 試行中でない最速段での過負荷だけを連続で数える。
        overloadedAtFastestWindows =
            if (p95 > budgetMs * OVERLOAD_FRACTION && trial == null && cpuUsed >= maxCpuUsed) {
                overloadedAtFastestWindows + 1
            } else {
                0
            }

        val next = decide(p95, trial, nowNs, mayUseMoreCpu)
        // A window that ends a trial successfully also returns null, so it counts as stable.
        stableWindows = if (next == null) stableWindows + 1 else 0
        return next
    }

    private fun decide(p95: Double, trial: Int?, nowNs: Long, mayUseMoreCpu: Boolean): Int? {
        return when {
            p95 > budgetMs * OVERLOAD_FRACTION && trial != null -> {
                // 試行した低速段が過負荷なら元の段へ戻し、その段を倍の時間封鎖する。
                val duration = ((blockDurationNs[cpuUsed] ?: INITIAL_BLOCK_NS / 2) * 2).coerceAtMost(MAX_BLOCK_NS)
                blockDurationNs[cpuUsed] = duration
                blockedUntilNs[cpuUsed] = nowNs + duration
                trialFrom = null
                calmWindows = 0
                change(trial)
            }
            p95 > budgetMs * OVERLOAD_FRACTION && cpuUsed < maxCpuUsed -> {
                calmWindows = 0
                // 一気に [maxCpuUsed] へ飛ばさず隣接段で再評価する。
                change(cpuUsed + 1)
            }
            // The trial window stayed under the overload threshold, so the lower step is kept and
            // the trial ends.
            trial != null -> {
                trialFrom = null
                null
            }
            p95 < budgetMs * HEADROOM_FRACTION &&
                mayUseMoreCpu && cpuUsed > maxOf(minCpuUsed, thermalFloor) -> {
                calmWindows++
                val lower = cpuUsed - 1
                // While the lower step is blocked, calmWindows keeps growing, so the trial starts
                // on the first calm window after the block expires.
                if (calmWindows < CALM_WINDOWS_BEFORE_TRIAL || nowNs < (blockedUntilNs[lower] ?: 0L)) {
                    null
                } else {
                    calmWindows = 0
                    trialFrom = cpuUsed
                    change(lower)
                }
            }
            else -> {
                calmWindows = 0
                null
            }
        }
    }

    private fun change(next: Int): Int? {
        // Returns null when clamping leaves the step unchanged, for example when overload raises
        // an already-maximal step.
        val clamped = next.coerceIn(minCpuUsed, maxCpuUsed)
        if (clamped == cpuUsed) return null
        cpuUsed = clamped
        return clamped
    }

    companion object {
        const val WINDOW_FRAMES = 30
        const val TRIAL_FRAMES = 15
        const val OVERLOAD_FRACTION = 0.85
        const val HEADROOM_FRACTION = 0.45
        const val CALM_WINDOWS_BEFORE_TRIAL = 2
        const val INITIAL_BLOCK_NS = 20_000_000_000L
        const val MAX_BLOCK_NS = 320_000_000_000L
        const val MAX_REALTIME_CPU_USED = 10
        const val MIN_REALTIME_CPU_USED = 5
    }
}
