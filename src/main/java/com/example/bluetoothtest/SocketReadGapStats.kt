/*
 * Measures the wall-clock gap between consecutive successful reads on a wrapped stream and counts
 * bytes read; wrap returns a pass-through FilterInputStream whose read overrides call onRead,
 * which feeds RollingLatencyStats, and summary formats its percentiles.
 */
package com.example.bluetoothtest

import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * Socket 读间隔统计：[wrap] 包一层透明滤镜，度量两次底层读之间的墙钟间隔，并累计读入字节。
 */
class SocketReadGapStats {
    @Volatile private var lastReadNs = 0L
    private val gaps = RollingLatencyStats()
    private val bytes = AtomicLong(0)

    /** 最近一次底层读的 nanoTime（0=尚未读过） */
    val lastReadAtNs: Long get() = lastReadNs

    /** 累计读入字节 */
    val bytesRead: Long get() = bytes.get()

    fun wrap(input: InputStream): InputStream = object : FilterInputStream(input) {
        override fun read(): Int {
            val single = super.read()
            if (single >= 0) onRead(1)
            return single
        }
        // FilterInputStream's read(ByteArray) delegates here, so every array read is counted; EOF
        // (-1) and zero-byte reads are not.
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val read = super.read(b, off, len)
            if (read > 0) onRead(read)
            return read
        }
    }

    private fun onRead(count: Int) {
        bytes.addAndGet(count.toLong())
        val now = System.nanoTime()
        val last = lastReadNs
        // The first read only sets the baseline, so gaps start from the second read.
        if (last != 0L) gaps.recordNanos(now - last)
        lastReadNs = now
    }

    /** 读间隔 p95/p99/max 的摘要尾巴 */
    fun summary(): String {
        val gap = gaps.snapshot()
        return " | socket read gap p95/p99/max %.1f/%.1f/%.1f ms".format(gap.p95Ms, gap.p99Ms, gap.maxMs)
    }
}
