package com.example.bluetoothtest

import java.util.BitSet

/** One store-forward record, as [StoreForwardWire] frames it. */
sealed class StoreForwardMessage {
    /**
     * Opens an exchange: the protocol [version], the foreign quota and daily budget offered,
     * an 8-byte [digest] of the offered inventory and, from version 2, capability [flags]
     * (bit 0 chat, bit 1 pulls) and the number of prekeys held.
     */
    class Hello(
        val version: Int,
        val freeQuotaBytes: Long,
        val dailyRemainingBytes: Long,
        val digest: ByteArray,
        val flags: Int = 0,
        val prekeysHeld: Int = 0,
    ) : StoreForwardMessage()

    /** This device's contact card. */
    class Card(val card: ContactCard) : StoreForwardMessage()

    /** Bundles on offer; [last] marks the end of the sequence. */
    class Summary(val entries: List<SummaryEntry>, val last: Boolean) : StoreForwardMessage()

    /** Asks for a bundle's [missing] chunks, and its header when [needHeader]. */
    class Want(
        val bundleId: ByteArray,
        val needHeader: Boolean,
        val chunkCount: Int,
        val missing: BitSet,
    ) : StoreForwardMessage()

    /** A bundle header, with the copy tokens handed on with it. */
    class Header(val header: BundleHeader, val copyTokens: Int) : StoreForwardMessage()

    /** One sealed chunk of a bundle. */
    class Chunk(val bundleId: ByteArray, val index: Int, val ciphertext: ByteArray) : StoreForwardMessage()

    /** How serving or receiving a bundle ended. */
    class Reply(val bundleId: ByteArray, val reason: StoreForwardRefusal) : StoreForwardMessage()

    /** The bundle reached its recipient here; the sender may drop it. */
    class DeliveredLocal(val bundleId: ByteArray) : StoreForwardMessage()

    /** This side has finished the exchange, for [reason]. */
    class Done(val reason: StoreForwardDoneReason) : StoreForwardMessage()

    /** Stop sending a bundle (version 2). */
    class Cancel(val bundleId: ByteArray) : StoreForwardMessage()

    /** Chat keepalive with no payload (version 2). */
    object Ping : StoreForwardMessage()
}
