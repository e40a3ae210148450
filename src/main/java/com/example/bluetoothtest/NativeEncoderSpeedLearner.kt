/*
 * Picks the starting step as the faster of the default and remembered steps, capped at max. It
 * also carries fast tools forward and turns them on after two overloaded windows at the fastest
 * step. It returns a record to persist only once the governor has been stable for three windows
 * and the record differs from the last one returned or remembered.
 */
package com.example.bluetoothtest

/** 記録済み実効値からの開始段、自動 fast tools 昇格、安定後の保存判定を担う。 */
internal class NativeEncoderSpeedLearner(
    defaultCpuUsed: Int,
    private val defaultFastTools: Boolean,
    remembered: NativeEncoderSpeedRecord?,
    private val maxCpuUsed: Int = NativeEncoderSpeedGovernor.MAX_REALTIME_CPU_USED,
) {
    val startCpuUsed = maxOf(defaultCpuUsed, remembered?.cpuUsed ?: defaultCpuUsed)
        .coerceAtMost(maxCpuUsed)

    // 既定値または記録済みの fast tools を引き継ぐ。
    var fastTools = defaultFastTools || remembered?.fastTools == true
        private set

    /**
     * True only when fast tools were switched on here, not by default.
     */
    val fastToolsLearned get() = fastTools && !defaultFastTools

    private var saved = remembered
    /**
     * 最速段でも過負荷が続いたら fast tools へ切り替える。切り替えた時だけ true を返す。
     */
    fun shouldEscalateToFastTools(governor: NativeEncoderSpeedGovernor): Boolean {
        if (!fastTools && governor.overloadedAtFastestWindows >= ESCALATE_AFTER_WINDOWS) {
            fastTools = true
            return true
        }
        return false
    }

    /**
     * 試行中でなく段が安定している時、保存済みと異なる記録だけを返す。
     */
    fun settledRecord(governor: NativeEncoderSpeedGovernor): NativeEncoderSpeedRecord? {
        if (governor.trialInProgress || governor.stableWindows < SETTLE_WINDOWS) return null
        val record = NativeEncoderSpeedRecord(
            cpuUsed = governor.cpuUsed,
            fastTools = fastToolsLearned && governor.cpuUsed >= maxCpuUsed - 1,
        )
        // Data class equality, so a record identical to the remembered one is never saved again.
        if (record == saved) return null
        saved = record
        return record
    }

    companion object {
        const val SETTLE_WINDOWS = 3
        const val ESCALATE_AFTER_WINDOWS = 2
    }
}
