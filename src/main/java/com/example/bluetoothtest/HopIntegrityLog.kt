/*
 * Formats each hop integrity failure as one pipe-separated hop_integrity line and passes it to the
 * replaceable sink. Tag and header failures end with the state of the following header, and
 * sequence failures mark it as skipped. In debug builds every line starts with the BENCHMARK
 * prefix.
 */
package com.example.bluetoothtest

import android.util.Log
import java.nio.ByteBuffer

/**
 * Диагностика целостности хопа: каждая ошибка (тег, последовательность,
 * заголовок) пишется одной строкой hop_integrity в [sink].
 */
object HopIntegrityLog {
    // По умолчанию строки уходят в android.util.Log; `sink` можно заменить.
    @Volatile
    var sink: (String) -> Unit = { line -> runCatching { Log.i("BluetoothVideo", line) } }

    /**
     * This is a getter, so the prefix is read again for every line and is empty outside debug
     * builds.
     */
    private val prefix: String get() = if (BuildConfig.DEBUG) "BENCHMARK " else ""

    fun tagFailure(
        type: SecureRecordType,
        sequence: Long,
        ciphertextBytes: Int,
        next: HopNextHeader,
    ) = sink(
        "${prefix}hop_integrity: kind=tag | type=$type | sequence=$sequence | ciphertextBytes=$ciphertextBytes | ${next.describe()}",
    )

    /**
     * gap is sequence minus expected, so sequence 12 against expected 10 logs gap=2, and a
     * repeated 8 logs gap=-2.
     */
    fun sequenceFailure(
        type: SecureRecordType,
        sequence: Long,
        expected: Long,
        ciphertextBytes: Int,
    ) = sink(
        "${prefix}hop_integrity: kind=sequence | type=$type | sequence=$sequence | " +
            "expected=$expected | gap=${sequence - expected} | ciphertextBytes=$ciphertextBytes | next_header=skipped",
    )

    fun headerFailure(
        header: ByteArray,
        reason: String,
        expected: Long,
        next: HopNextHeader,
    ) {
        // Заголовок начинается с магии "BMS1".
        val magicOk = header.size >= 4 && header[0] == 'B'.code.toByte() &&
            header[1] == 'M'.code.toByte() && header[2] == 'S'.code.toByte() && header[3] == '1'.code.toByte()
        // Only a 17-byte header is decoded: 4 magic bytes, the type at offset 4, a big-endian long
        // sequence at offsets 5 to 12, and an int ciphertext length at offsets 13 to 16. Any other
        // size logs just its length.
        val fields = if (header.size == 17) {
            val raw = ByteBuffer.wrap(header)
            "rawType=${header[4].toInt() and 0xff} | rawSequence=${raw.getLong(5)} | rawCiphertextBytes=${raw.getInt(13)}"
        } else {
            "rawBytes=${header.size}"
        }
        // An empty reason is logged as unknown, so the field is never blank.
        sink(
            "${prefix}hop_integrity: kind=header | reason=${reason.ifEmpty { "unknown" }} | " +
                "magic=${if (magicOk) "ok" else "bad"} | $fields | expected=$expected | ${next.describe()}",
        )
    }

    /**
     * Optional parts are appended only when they are non-null. For example, state S with no
     * sequence and available 40 gives next_header=S | available=40.
     */
    private fun HopNextHeader.describe(): String = buildString {
        append("next_header=").append(state)
        sequence?.let { append(" | next_sequence=").append(it) }
        available?.let { append(" | available=").append(it) }
    }
}
