/*
 * Covers four record types. MessageV2 must round-trip its fields and refuse altered bytes.
 * ThreadStore must keep rows sealed on disk and readable by a second instance with the same key.
 * JpegMetadataFilter must drop the APP1 and comment segments and copy the rest byte for byte.
 * OpenGrantTable runs on an injected clock, so expiry and scope revocation can be stepped through
 * exactly.
 */
package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The Messaging v2 records a thread rests on: the inner message, the thread store, attachments. */
class MessagingV2RecordsTest {
    @get:Rule val folders = TemporaryFolder()

    /**
     * A fixed message with every field set and only body and replyTo variable, so each test
     * changes just those.
     */
    private fun message(body: String, replyTo: ByteArray? = null) = MessageV2(
        kind = V2Kind.TEXT, flags = MessagingV2Format.WANT_READ_RECEIPT, createdMs = 1_700_000_000_000L,
        messageId = ByteArray(16) { it.toByte() }, conversationId = ByteArray(16) { 7 },
        replyTo = replyTo, disappearSeconds = 3600, body = body.toByteArray(),
    )

    /**
     * decode must throw MessageV2Invalid; a normal return reaches the AssertionError, and any
     * other exception escapes the catch and fails the test as well.
     */
    private fun assertInvalid(bytes: ByteArray) {
        try {
            MessageV2.decode(bytes)
            throw AssertionError("decoded a malformed message")
        } catch (expected: MessageV2Invalid) {
        }
    }

    @Test
    fun innerMessageRoundTripsAndRejectsMalformedInput() {
        val reply = ByteArray(16) { 9 }
        val back = MessageV2.decode(message("hi", reply).encode())
        assertEquals("hi", String(back.body))
        assertArrayEquals(reply, back.replyTo)
        assertEquals(3600, back.disappearSeconds)
        // Without replyTo, the decoded field comes back null.
        assertNull(MessageV2.decode(message("hi").encode()).replyTo)

        val good = message("hi").encode()
        // One byte appended, one byte cut, or the byte at offset 4 or 5 overwritten: each must be
        // refused.
        assertInvalid(good + 0.toByte())
        assertInvalid(good.copyOf(good.size - 1))
        assertInvalid(good.copyOf().also { it[4] = 99 })
        assertInvalid(good.copyOf().also { it[5] = 0x02 })
    }

    @Test
    fun threadStoreKeepsMessagesSealedAcrossRestarts() {
        val key = ByteArray(32) { 3 }
        val dir = folders.newFolder("threads")
        // Both store instances share the key lambda, so the reopened store can unseal what the
        // first one wrote.
        val store = ThreadStore(dir, AesGcmAtRestCipher { key }, maxRows = 2, maxBytes = 1_000_000)
        val sent = ThreadMessage(
            MessageDirection.OUT, "ab12", "00ff", V2Kind.TEXT, 10L, 10L, 1, "hello".toByteArray(),
            bundleIds = mutableListOf("b1"),
        )
        // The row is saved again after deliveredAtMs changes, and the reopened store must see the
        // later state.
        store.save(sent)
        sent.deliveredAtMs = 20L
        store.save(sent)
        // No file on disk contains the plaintext "hello", so the row was sealed before it was
        // written.
        assertTrue(dir.listFiles()!!.none { String(it.readBytes()).contains("hello") })

        val reopened = ThreadStore(dir, AesGcmAtRestCipher { key }, maxRows = 2, maxBytes = 1_000_000)
        val back = reopened.find(MessageDirection.OUT, "ab12", "00ff")!!
        assertEquals("hello", back.text)
        assertTrue(back.delivered)
        // The same row is found by direction and both ids, and again by its bundle id; waitingFor
        // gives 0 for this peer here.
        assertEquals(back, reopened.findByBundle("b1"))
        assertEquals(0, reopened.waitingFor("ab12"))
    }

    @Test
    fun jpegMetadataIsStrippedAndTheScanKept() {
        fun segment(marker: Int, body: ByteArray) =
            byteArrayOf(0xFF.toByte(), marker.toByte(), ((body.size + 2) shr 8).toByte(), (body.size + 2).toByte()) + body
        val jfif = segment(0xE0, "JFIF\u0000".toByteArray())
        // A start-of-scan segment, then entropy bytes, then the FF D9 end marker; everything from
        // the scan onward must pass through unchanged.
        val scan = segment(0xDA, byteArrayOf(1, 2, 3)) + byteArrayOf(4, 5, 0xFF.toByte(), 0xD9.toByte())
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte()) + jfif +
            segment(0xE1, "Exif\u0000\u0000GPS here".toByteArray()) + segment(0xFE, "comment".toByteArray()) + scan

        val out = ByteArrayOutputStream()
        JpegMetadataFilter.filter({ jpeg.inputStream() }, out)
        // The output keeps SOI, the APP0 segment and the scan, while the APP1 Exif segment and the
        // COM segment (0xFE) are gone.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()) + jfif + scan, out.toByteArray())
        try {
            // At 12 bytes the input holds SOI (2 bytes) and the APP0 segment (9 bytes), then only
            // the first byte of the APP1 marker, so the filter must throw instead of writing a
            // partial image.
            JpegMetadataFilter.filter({ jpeg.copyOf(12).inputStream() }, ByteArrayOutputStream())
            throw AssertionError("a truncated JPEG passed")
        } catch (expected: JpegFormatException) {
        }
    }

    @Test
    fun openGrantsExpireAndEndWithTheirScope() {
        var now = 0L
        // The clock reads the local now, so the test moves time just by assigning it; grants live
        // for 1000 ms.
        val table = OpenGrantTable(ttlMs = 1_000L, clock = { now })
        val kept = table.issue("file-1", "a.pdf", "application/pdf", 10L, scope = "thread-a")
        val revoked = table.issue("file-2", "b.pdf", "application/pdf", 10L, scope = "thread-b")

        // Revoking a scope returns only the grants under that scope, and a revoked token can no
        // longer be acquired.
        assertEquals(listOf(revoked), table.revokeScope("thread-b"))
        assertNull(table.acquire(revoked.token))
        val lease = table.acquire(kept.token)!!
        lease.checkLive()
        // At 1000, exactly issue time plus ttl, the grant already counts as expired, so a grant
        // stays valid only while strictly less than ttl has passed.
        now = 1_000L
        assertTrue(!table.isValid(kept))
        assertNull(table.acquire(kept.token))
        // prune returns the expired grant only; the revoked one was already removed.
        assertEquals(listOf(kept), table.prune())
    }
}
