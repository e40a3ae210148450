package com.example.bluetoothtest

import android.util.Log

/**
 * Диагностика: сравнение принятого отвергнутого чанка с тем же значением,
 * отправленным повторно, и классификация различия.
 *
 * Каждый канал регистрируется тапом. Отклонённый чанк ищется во всех
 * тапах сразу; не найдено - пишется строка-резюме. Все ошибки
 * проглатываются.
 */
internal object HopIntegrityResendDiff {
    /** Ожидание первых чанков повтора, мс. */
    const val WAIT_MS = 300L

    @Volatile
    var sink: (String) -> Unit = { line ->
        runCatching { Log.i("BluetoothVideo", line) }
    }

    private val taps = linkedSetOf<ResendDiffTap>()

    fun register(tap: ResendDiffTap) {
        synchronized(taps) { taps.add(tap) }
    }

    fun unregister(tap: ResendDiffTap) {
        synchronized(taps) { taps.remove(tap) }
    }

    /**
     * Размер фрагмента в байтах и минимальный размах различия,
     * который считается фрагментным.
     */
    private const val FRAGMENT_BYTES = 251
    private const val FRAGMENT_MIN_SPAN = 16

    /**
     * Ищет, какой канал хранит этот принятый отклонённый чанк, и пишет
     * его строки. Сбой в любой фазе глотается.
     */
    fun examine(record: ByteArray, waitMs: Long = WAIT_MS) {
        runCatching {
            // The taps are copied under the lock, so holds and examine run without it and register
            // or unregister are not blocked.
            val snapshot = synchronized(taps) { taps.toList() }
            // With no taps, nothing is written, not even the summary line.
            if (snapshot.isEmpty()) return
            // The first tap in registration order that holds the record wins; later taps are not
            // asked.
            val found = snapshot.firstOrNull { it.holds(record) } ?: run {
                sink(
                    "BENCHMARK hop_integrity_diff_summary: located=false | " +
                        "links=${snapshot.size} | reason=not_in_recent_chunks",
                )
                return
            }
            found.examine(record, waitMs).forEach(sink)
        }
    }

    /**
     * Классификация расхождения: первое различающееся смещение, число
     * байт и шаблон ("none", "bitflip", "fragment251", "run",
     * "whole_value").
     */
    fun classify(received: ByteArray, resent: ByteArray): ChunkDiff {
        // A size mismatch is always whole_value. Bytes run from the first difference to the end of
        // the longer array: sizes 10 and 8 that match on 0..7 give first=8, bytes=2.
        if (received.size != resent.size) {
            val shorter = minOf(received.size, resent.size)
            val first = (0 until shorter)
                .firstOrNull { received[it] != resent[it] }
                ?: shorter
            return ChunkDiff(first, maxOf(received.size, resent.size) - first, "whole_value")
        }
        val differing = received.indices.filter { received[it] != resent[it] }
        // An offset of -1 with 0 bytes means the arrays are identical.
        if (differing.isEmpty()) return ChunkDiff(-1, 0, "none")
        val first = differing.first()
        val last = differing.last()
        // At most half the bytes may differ. With 10 bytes, 5 differing bytes is still isolated,
        // and 6 is whole_value.
        val isolated = differing.size * 2 <= received.size
        val pattern = if (isolated) {
            when {
                // Не больше двух байт, в каждом ровно один перевёрнутый бит.
                differing.size <= 2 &&
                    differing.all {
                        java.lang.Integer.bitCount(
                            (received[it].toInt() xor resent[it].toInt()) and 0xFF,
                        ) == 1
                    } -> "bitflip"

                // A span of 16 or more bytes, first to last, lying within one fragment.
                last - first + 1 >= FRAGMENT_MIN_SPAN &&
                    fragmentOf(first) == fragmentOf(last) -> "fragment251"
                else -> "run"
            }
        } else {
            "whole_value"
        }
        return ChunkDiff(first, differing.size, pattern)
    }

    /** Номер фрагмента, в который попадает смещение. */
    private fun fragmentOf(offset: Int): Int =
        when {
            // Fragment 0 covers offsets 0..243, fragment 1 covers 244..494, and fragment 2 starts
            // at 495.
            offset < FIRST_FRAGMENT_VALUE_BYTES -> 0
            else -> (offset - FIRST_FRAGMENT_VALUE_BYTES) / FRAGMENT_BYTES + 1
        }

    /** Байт значения в первом фрагменте. */
    private const val FIRST_FRAGMENT_VALUE_BYTES = 244

    data class ChunkDiff(
        val firstOffset: Int,
        val bytes: Int,
        val pattern: String,
    )
}
