/*
 * Checks the end-to-end content records that pass sealed through relays. An
 * `EndToEndContentSealer` and an `EndToEndContentOpener` built from the same key make a pair. The
 * sealer numbers its records in order, and `EndToEndContentProtocol.inspect` and `sequenceOf` read
 * a record's type and sequence without the key. The opener refuses altered records, retyped
 * records and records sealed under another key, and it refuses any sequence below one it already
 * opened.
 */
package com.example.bluetoothtest

import java.security.GeneralSecurityException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EndToEndContentTest {
    private val key = ByteArray(32) { it.toByte() }

    @Test
    fun sealedContentOpensWithItsTypeFlagsAndSequence() {
        val sealer = EndToEndContentSealer(key)
        val opener = EndToEndContentOpener(key)
        // This record takes sequence 0, so the media packet sealed next carries sequence 1.
        sealer.seal(EndToEndContentType.STREAM_HEADER, 0, byteArrayOf(1))
        val sealed = sealer.seal(EndToEndContentType.MEDIA_PACKET, 0x81, byteArrayOf(9, 8, 7))
        // A relay reads the header without the key.
        val meta = EndToEndContentProtocol.inspect(sealed)
        assertEquals(EndToEndContentType.MEDIA_PACKET, meta.type)
        assertEquals(1L, EndToEndContentProtocol.sequenceOf(sealed))
        val opened = opener.open(sealed)
        assertEquals(EndToEndContentType.MEDIA_PACKET, opened.type)
        assertEquals(0x81, opened.flags)
        assertEquals(1L, opened.sequence)
        assertArrayEquals(byteArrayOf(9, 8, 7), opened.payload)
    }

    @Test
    fun tamperedReplayedOrForeignRecordsAreRefused() {
        val sealer = EndToEndContentSealer(key)
        val first = sealer.seal(EndToEndContentType.KEY_FRAME_REQUEST, 0, ByteArray(0))
        val second = sealer.seal(EndToEndContentType.STREAM_STATE, 0, byteArrayOf(3))
        // A flipped ciphertext byte, and a header retyped to pass as another kind.
        val flipped = second.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        // Overwrites header byte 4 with the wire value of another type. The open below is expected
        // to fail, so the header is authenticated together with the ciphertext.
        val retyped = second.copyOf().also { it[4] = EndToEndContentType.STREAM_END_ACK.wireValue.toByte() }
        val opener = EndToEndContentOpener(key)
        assertThrows(GeneralSecurityException::class.java) { opener.open(flipped) }
        assertThrows(GeneralSecurityException::class.java) { opener.open(retyped) }
        // The same record opened with a key other than `key` must fail too.
        assertThrows(GeneralSecurityException::class.java) { EndToEndContentOpener(ByteArray(32)).open(second) }
        // Gaps are allowed (a relay may shed), going back is not.
        assertEquals(EndToEndContentType.STREAM_STATE, opener.open(second).type)
        // Sequence 0 now lies behind the 1 already opened, which is refused with a different
        // exception than tampering.
        assertThrows(IllegalArgumentException::class.java) { opener.open(first) }
    }

    @Test
    fun relaysSeeOnlyStreamTypesUnlessAsked() {
        val signal = EndToEndContentSealer(key).seal(EndToEndContentType.PRIVATE_CALL_SIGNAL, 0, byteArrayOf(1))
        // Without the second argument, `inspect` refuses this kind, because it is not a stream
        // type.
        assertThrows(IllegalArgumentException::class.java) { EndToEndContentProtocol.inspect(signal) }
        assertEquals(EndToEndContentType.PRIVATE_CALL_SIGNAL, EndToEndContentProtocol.inspect(signal, true).type)
    }
}
