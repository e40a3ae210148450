/*
 * Turns a PresenceState into a versioned byte layout and back: magic, version, generation, day
 * keys, then one record per contact with optional presence and leases. decode accepts version 2
 * and legacy version 1. In version 1 a single 32-byte key stands in for the window, and
 * DayKeyWindow.migrated builds the window from it and the supplied epoch, which Decoded reports as
 * migrated. Every count is bounded, repeated days or contacts and reserved flags are rejected, and
 * leftover bytes fail. Errors surface as IllegalArgumentException from require or EOFException
 * from a short readFully.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.TreeMap

/**
 * Versioned binary state for [PresenceStore]. Exact fixed reads; counts are bounded;
 * trailing bytes rejected. No per-record last-heard — `receivedAtMs` is per SNAPSHOT.
 */
object PresenceStateCodec {
    /**
     * decode compares the first four bytes against these.
     */
    private val MAGIC = "BPS1".toByteArray(Charsets.US_ASCII)

    /** Per-record bounds, so a corrupt count cannot demand unbounded memory at import. */
    const val MAX_CONTACTS = 1024
    const val MAX_KEYS = 64
    /**
     * Caps leases per contact: encode keeps only the latest 32 days and decode rejects more.
     */
    private const val MAX_DAYS = 32
    private const val VERSION = 2        // current
    private const val LEGACY_VERSION = 1 // single day key → migrated into the window

    private const val FLAG_VISIBLE = 1
    /** Never asked them (see [PresenceContact.answered]). */
    private const val FLAG_NOT_ASKED = 2

    /**
     * migrated is true only when the input was the legacy single-key layout.
     */
    class Decoded(val state: PresenceState, val migrated: Boolean)

    fun encode(state: PresenceState): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.write(MAGIC)
            out.writeByte(VERSION)
            // toInt keeps the low 32 bits and decode masks them back to unsigned, so 0xFFFF_FFFF
            // is written as -1 and reads back as 4294967295.
            out.writeInt(state.generation.toInt())
            // One byte is enough, since PresenceState limits keys to 64.
            out.writeByte(state.dayKeys.size)
            for ((day, key) in state.dayKeys) { out.writeInt(day.toInt()); out.write(key) }
            // Two bytes hold up to 65535, and the contact count is capped at 1024.
            out.writeShort(state.contacts.size)
            for (contact in state.contacts) {
                // decode reads this back as exactly 16 bytes.
                out.write(contact.nodeId.toByteArray())
                // For example, visible and answered gives 1, not answered gives 2, and answered
                // but hidden gives 0.
                out.writeByte(
                    (if (contact.visibleToThem) FLAG_VISIBLE else 0) or
                        if (contact.answered) 0 else FLAG_NOT_ASKED,
                )
                out.writeInt(contact.deliveredGeneration.toInt())
                val presence = contact.presence
                // A zero generation marks "no presence", and decode stops reading this record at
                // that point.
                if (presence == null) { out.writeInt(0); continue }
                out.writeInt(presence.generation.toInt())
                out.writeInt(presence.skewEpochs.toInt())
                out.writeLong(presence.receivedAtMs)
                // Sorting by day and then taking the last 32 keeps the newest days: with 40 days,
                // the 8 oldest are dropped.
                val leases = presence.leasesByDay.toSortedMap().entries.toList().takeLast(MAX_DAYS)
                out.writeByte(leases.size)
                for ((day, key) in leases) { out.writeInt(day.toInt()); out.write(key) }
            }
        }
        return bytes.toByteArray()
    }

    /**
     * migrationEpoch is called only for legacy input, after the whole body has parsed.
     */
    fun decode(plain: ByteArray, migrationEpoch: () -> Long): Decoded =
        DataInputStream(plain.inputStream()).use { input ->
            val magic = ByteArray(4).also(input::readFully)
            require(magic.contentEquals(MAGIC)) { "Not a presence store" }
            val version = input.readUnsignedByte()
            require(version == VERSION || version == LEGACY_VERSION) {
                "Unsupported presence store version"
            }

            val generation = input.readInt().toLong() and 0xffff_ffffL
            val keys = TreeMap<Long, ByteArray>()
            val migrationKey: ByteArray?
            if (version == LEGACY_VERSION) {
                // The legacy layout has one key and no count or day numbers.
                migrationKey = ByteArray(32).also(input::readFully)
            } else {
                migrationKey = null
                val count = input.readUnsignedByte()
                require(count in 1..MAX_KEYS) { "Presence key count" }
                repeat(count) {
                    val day = input.readInt().toLong() and 0xffff_ffffL
                    // put returns the previous value, so a non-null result means this day already
                    // appeared.
                    require(
                        keys.put(day, ByteArray(32).also(input::readFully)) == null,
                    ) { "Duplicate presence day" }
                }
            }

            // Bound every per-record count so a corrupt file can't demand unbounded memory/time.
            val contactCount = input.readUnsignedShort()
            require(contactCount <= MAX_CONTACTS) { "Too many presence contacts" }
            // A second record whose NodeId is equal to an earlier one fails decoding.
            val seen = HashSet<NodeId>()
            val contacts = ArrayList<PresenceContact>(contactCount)
            repeat(contactCount) {
                val nodeId = NodeId.fromBytes(ByteArray(16).also(input::readFully))
                require(seen.add(nodeId)) { "Duplicate presence contact" }
                val flags = input.readUnsignedByte()
                // Undefined flag bits are reserved: reject a file carrying them.
                require(flags and FLAG_VISIBLE.inv() and FLAG_NOT_ASKED.inv() == 0) {
                    "Reserved presence flags"
                }
                // "Not answered" implies "not visible".
                require(flags != (FLAG_VISIBLE or FLAG_NOT_ASKED)) { "Reserved presence flags" }
                // This is the generation delivered to the contact, masked to unsigned like the
                // other generations.
                val deliveredGeneration = input.readInt().toLong() and 0xffff_ffffL
                val presenceGeneration = input.readInt().toLong() and 0xffff_ffffL
                // This mirrors encode: zero means no skew, timestamp or leases follow.
                val presence = if (presenceGeneration == 0L) null else {
                    // Skew is read as signed and sign-extended, unlike the generations, so -1
                    // stays -1.
                    val skew = input.readInt().toLong()
                    val receivedAt = input.readLong()
                    val leaseCount = input.readUnsignedByte()
                    require(leaseCount in 1..MAX_DAYS) { "Presence lease count" }
                    val leases = LinkedHashMap<Long, ByteArray>()
                    repeat(leaseCount) {
                        val day = input.readInt().toLong() and 0xffff_ffffL
                        // LinkedHashMap keeps the days in file order, which encode wrote
                        // ascending.
                        leases[day] = ByteArray(32).also(input::readFully)
                    }
                    ContactPresence(
                        nodeId = nodeId.toByteArray(),
                        generation = presenceGeneration,
                        leasesByDay = leases,
                        skewEpochs = skew,
                        receivedAtMs = receivedAt,
                    )
                }
                contacts += PresenceContact(
                    nodeId = nodeId,
                    visibleToThem = (flags and FLAG_VISIBLE) != 0,
                    deliveredGeneration = deliveredGeneration,
                    presence = presence,
                    answered = (flags and FLAG_NOT_ASKED) == 0,
                )
            }
            // read returns -1 only at end of stream, so any extra byte fails here.
            require(input.read() == -1) { "Trailing bytes in presence store" }

            if (migrationKey == null) {
                // PresenceState's init checks the generation again, so a stored 0 fails with
                // IllegalArgumentException.
                Decoded(PresenceState(generation, keys, contacts), migrated = false)
            } else {
                // finally zeroes the legacy key whether migration succeeds or throws.
                try {
                    Decoded(
                        PresenceState(
                            generation,
                            DayKeyWindow.migrated(migrationKey, migrationEpoch()),
                            contacts,
                        ),
                        migrated = true,
                    )
                } finally {
                    migrationKey.fill(0)
                }
            }
        }
}
