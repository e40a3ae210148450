package com.example.bluetoothtest

/**
 * 用户拨号意图账本。
 *
 * - [noteTap] 登记一条意图，在 [tapWindowMs] 后自动到期。
 * - [beginDial] 计入一条进行中的拨号，并消耗最早的一条未到期意图（没有则不消耗）。
 * - [endDial] 结束一条进行中的拨号。
 * - [active] 在仍有进行中的拨号或未到期意图时为真。
 *
 * 线程安全：所有公开方法 @Synchronized 串行化；[nowMs] 在锁内调用。
 */
class DialIntents(
    private val nowMs: () -> Long,
    private val tapWindowMs: Long
) {

    // 意图到期时刻队列，早到期在前。
    private val taps = ArrayDeque<Long>()

    // 未结束的拨号回合计数。
    private var dials = 0

    @Synchronized
    fun noteTap() {
        prune()
        // A tap stays live until now + tapWindowMs; prune drops it once its expiry is at or before
        // now.
        taps.addLast(nowMs() + tapWindowMs)
    }

    /** 登记一条拨号开始；有未到期意图则消耗最早一条，无则照常执行。 */
    @Synchronized
    fun beginDial() {
        prune()
        // The dial is counted even when no live tap is left to consume.
        dials++
        taps.removeFirstOrNull()
    }

    /** 登记一条拨号回合结束。 */
    @Synchronized
    fun endDial() {
        // Extra endDial calls are ignored, so the count never goes below zero.
        if (dials > 0) dials--
    }

    /** 是否仍有意图 / 拨号处于流程中。 */
    @Synchronized
    fun active(): Boolean {
        prune()
        return dials > 0 || taps.isNotEmpty()
    }

    private fun prune() {
        val now = nowMs()
        // With a non-decreasing clock, expiries are queued in order, so pruning stops at the first
        // live tap.
        while (taps.isNotEmpty() && taps.first() <= now) taps.removeFirst()
    }
}
