/*
 * Serializes at most two OpeningEntry values as BDO1 magic, a version byte, a count byte and fixed
 * 43-byte entries, and parses them back with strict length checks. Each entry packs a 6-byte rdi,
 * a 4-byte epoch, a one-byte role and a 32-byte salt.
 */
package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object DiscoveryOpeningCodec {
    val MAGIC = "BDO1".toByteArray(Charsets.US_ASCII)
    const val VERSION = 1
    const val MAX_ENTRIES = 2

    fun encode(entries: List<OpeningEntry>): ByteArray {
        require(entries.size <= MAX_ENTRIES) { "At most two opening entries" }
        // Presizes the buffer for the header plus 43 bytes per entry, and writes role as its low
        // byte.
        return ByteArrayOutputStream(MAGIC.size + 2 + entries.size * 43).apply {
            write(MAGIC)
            write(VERSION)
            write(entries.size)
            entries.forEach { entry ->
                write(entry.rdi)
                write(RotatingDiscoveryIds.u32(entry.epoch))
                write(entry.role)
                write(entry.salt)
            }
        }.toByteArray()
    }

    fun decode(bytes: ByteArray): List<OpeningEntry> {
        require(bytes.size >= MAGIC.size + 2) { "Opening too short" }
        require(bytes.copyOf(MAGIC.size).contentEquals(MAGIC)) { "Not a BDO1 opening" }
        require((bytes[4].toInt() and 0xff) == VERSION) { "Unsupported opening version" }
        val count = bytes[5].toInt() and 0xff
        require(count <= MAX_ENTRIES) { "Too many opening entries" }
        // A zero-entry opening is a valid 6-byte array and two entries make 92 bytes; extra or
        // missing bytes are rejected.
        require(bytes.size == MAGIC.size + 2 + count * 43) { "Invalid opening length" }
        val data = ByteBuffer.wrap(bytes, MAGIC.size + 2, count * 43).order(ByteOrder.BIG_ENDIAN)
        return List(count) {
            val rdi = ByteArray(6)
            data.get(rdi)
            // Masks the big-endian int to recover an unsigned 32-bit epoch.
            val epoch = data.int.toLong() and 0xffffffffL
            val role = data.get().toInt() and 0xff
            val salt = ByteArray(32)
            data.get(salt)
            OpeningEntry(rdi, epoch, role, salt)
        }
    }
}
