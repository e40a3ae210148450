package com.example.bluetoothtest

import java.util.HashMap

/**
 * 拨号侧 DEFER 分支的日志降频：决定"本次是否需要单独成行"。
 *
 * 规则：首次记、[everyMs] 毫秒内的后续跳过并累计；[everyMs] 间隔后的第一次成行，
 * 并返回自上次成行以来累计的次数 —— 可观测性不丢，只降频。
 *
 * 不读时钟 —— 当前时刻由调用方传入。
 */
class DialDeferLog(private val everyMs: Long = 5_000L) {

    private val lastLogMs = HashMap<String, Long>()
    private val dropped = HashMap<String, Int>()

    /**
     * 记录一次为 [key] 的 DEFER；应当成行时返回自上次成行以来的 DEFER 次数（含本次），
     * 0 表示本次仍在节流窗口内，不必成行但已被计数。
     */
    @Synchronized
    fun onDeferred(key: String, nowMs: Long): Int {
        val lost = (dropped[key] ?: 0) + 1
        val last = lastLogMs[key]
        // The window runs from the last logged line. A negative gap also logs. With everyMs 5000,
        // calls at 0, 1000, 4999 and 5000 return 1, 0, 0 and 3.
        if (last == null || nowMs - last !in 0L until everyMs) {
            lastLogMs[key] = nowMs
            dropped.remove(key)
            return lost
        }
        dropped[key] = lost
        return 0
    }

    /** 清除 [key] 的节流状态。 */
    @Synchronized
    fun reset(key: String) {
        lastLogMs.remove(key)
        dropped.remove(key)
    }
}
