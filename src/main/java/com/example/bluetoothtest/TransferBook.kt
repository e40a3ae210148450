/*
 * Keeps transfer records in memory, keyed by id in insertion order, and mirrors them to an
 * encrypted properties file. Loading decodes each ".rec" property. Every save, and every remove
 * that drops a record, re-encodes all records into a fresh properties set and rewrites the whole
 * file. Lookups scan records in insertion order and return the first match. Public methods are
 * synchronized on the instance so the map and the file stay in step.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.Properties

/**
 * The sealed book of in-flight transfers, one hex-encoded ".rec" entry per
 * record. Entries that fail to decode are skipped on load.
 */
class TransferBook(
    private val file: File,
    private val cipher: AtRestCipher,
) {
    private val records = LinkedHashMap<String, TransferRecord>()

    init {
        val props = readSealedProperties(file, cipher)
        for (name in props.stringPropertyNames().filter { it.endsWith(".rec") }) {
            // A corrupt, wrong-version or out-of-range entry throws inside runCatching and is
            // dropped; the map key comes from the decoded id, not from the property name.
            runCatching { decode(hexToBytes(props.getProperty(name))) }.getOrNull()?.let {
                records[it.id] = it
            }
        }
    }

    @Synchronized
    fun all(): List<TransferRecord> = records.values.toList()

    @Synchronized
    fun get(id: String): TransferRecord? = records[id]

    @Synchronized
    fun forMessage(
        direction: MessageDirection,
        peer: String,
        messageIdHex: String,
    ): TransferRecord? =
        records.values.firstOrNull {
            it.direction == direction && it.peer == peer && it.messageIdHex == messageIdHex
        }

    @Synchronized
    fun forFile(
        direction: MessageDirection,
        peer: String,
        fileIdHex: String,
    ): TransferRecord? =
        records.values.firstOrNull {
            it.direction == direction && it.peer == peer && it.fileIdHex == fileIdHex
        }

    /** The transfer and slot index for a segment id. */
    @Synchronized
    fun forSegment(
        direction: MessageDirection,
        segmentIdHex: String,
    ): Pair<TransferRecord, Int>? {
        for (record in records.values) {
            if (record.direction != direction) continue
            // The slot is the segment's index in the record's ordered id list, which also indexes
            // segmentChunks and both bitmaps.
            val slot = record.segmentIds.indexOf(segmentIdHex)
            if (slot >= 0) return record to slot
        }
        return null
    }

    @Synchronized
    fun save(record: TransferRecord) {
        records[record.id] = record
        persist()
    }

    @Synchronized
    fun remove(id: String) {
        // Removing an unknown id leaves the file untouched.
        if (records.remove(id) != null) persist()
    }

    private fun persist() {
        val props = Properties()
        for (record in records.values) {
            props.setProperty("${record.id}.rec", encode(record).sfHex())
        }
        writeSealedProperties(file, cipher, props)
    }

    private fun encode(r: TransferRecord): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            // Field order here must match decode exactly, and the leading byte lets decode reject
            // any other layout.
            writeByte(1) // record version
            writeUTF(r.id)
            // Enums are stored by ordinal, so reordering MessageDirection or TransferState entries
            // changes what stored records mean.
            writeByte(r.direction.ordinal)
            writeUTF(r.peer)
            writeUTF(r.messageIdHex)
            writeUTF(r.fileIdHex)
            writeUTF(r.manifestBundleHex)
            writeLong(r.totalSize)
            // Written raw with no length, and decode reads back exactly 32 bytes.
            write(r.sha256)
            // The count goes out as one byte and decode reads it unsigned, so it round-trips for 0
            // to 255 segments; chunk counts likewise round-trip for 0 to 65535.
            writeByte(r.segmentIds.size)
            r.segmentIds.forEachIndexed { i, id ->
                writeUTF(id)
                writeShort(r.segmentChunks[i])
            }
            writeInt(r.expiryHour)
            writeByte(r.state.ordinal)
            // Each bitmap gets an Int length prefix so decode can read it back without knowing its
            // encoded size.
            val done = ChunkBitmap.encode(r.doneSegments, r.segmentIds.size)
            writeInt(done.size)
            write(done)
            val sealedBits = ChunkBitmap.encode(r.sealedSegments, r.segmentIds.size)
            writeInt(sealedBits.size)
            write(sealedBits)
            // A null vault id is written as an empty string, and decode maps empty back to null.
            writeUTF(r.vaultId.orEmpty())
            writeInt(r.failures)
        }
        return out.toByteArray()
    }

    private fun decode(b: ByteArray): TransferRecord {
        val input = DataInputStream(ByteArrayInputStream(b))
        require(input.readUnsignedByte() == 1)
        val id = input.readUTF()
        val direction = MessageDirection.entries[input.readUnsignedByte()]
        val peer = input.readUTF()
        val messageIdHex = input.readUTF()
        val fileIdHex = input.readUTF()
        val manifestBundleHex = input.readUTF()
        val totalSize = input.readLong()
        val sha256 = ByteArray(32).also { input.readFully(it) }
        val segments = input.readUnsignedByte()
        val segmentIds = ArrayList<String>()
        val segmentChunks = ArrayList<Int>()
        repeat(segments) {
            segmentIds.add(input.readUTF())
            segmentChunks.add(input.readUnsignedShort())
        }
        val expiryHour = input.readInt()
        val state = TransferState.entries[input.readUnsignedByte()]
        val done = ByteArray(input.readInt()).also { input.readFully(it) }
        val doneSegments = ChunkBitmap.decode(done, segments)
        val sealedBits = ByteArray(input.readInt()).also { input.readFully(it) }
        val sealedSegments = ChunkBitmap.decode(sealedBits, segments)
        val vaultId = input.readUTF().ifEmpty { null }
        val failures = input.readInt()
        // The constructor argument order differs from the write order: doneSegments, vaultId, then
        // sealedSegments and failures.
        return TransferRecord(
            id, direction, peer, messageIdHex, fileIdHex, manifestBundleHex,
            totalSize, sha256, segmentIds, segmentChunks, expiryHour, state,
            doneSegments, vaultId, sealedSegments, failures,
        )
    }
}
