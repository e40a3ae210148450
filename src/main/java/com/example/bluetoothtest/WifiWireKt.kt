/*
 * Throw helpers and unsigned big-endian buffer reads shared by the wire decoders.
 */
@file:JvmName("WifiWireKt")

package com.example.bluetoothtest

import java.nio.ByteBuffer

/**
 * It is typed Nothing so callers can use it as an expression, for example after an elvis.
 */
internal fun wireFail(error: WifiWireError, message: String): Nothing =
    throw WifiWireException(error, message)

internal fun fieldFail(message: String): Nothing =
    throw WifiWireException(WifiWireError.FIELD, message)

internal fun needSize(bytes: ByteArray, size: Int, what: String) {
    if (bytes.size != size) fieldFail("$what must be $size bytes")
}

internal fun needRange(value: Int, range: IntRange, what: String) {
    if (value !in range) fieldFail("$what out of range")
}

internal fun needRange(value: Long, range: LongRange, what: String) {
    if (value !in range) fieldFail("$what out of range")
}

/**
 * Masking widens without sign extension, so byte 0xFF reads as 255, not -1; u16 and u32 mask the
 * same way.
 */
internal fun ByteBuffer.u8(): Int = get().toInt() and 0xFF

internal fun ByteBuffer.u16(): Int = short.toInt() and 0xFFFF

internal fun ByteBuffer.u32(): Long = int.toLong() and 0xFFFFFFFFL

/**
 * Throws BufferUnderflowException if fewer than count bytes remain.
 */
internal fun ByteBuffer.bytes(count: Int): ByteArray = ByteArray(count).also { get(it) }
