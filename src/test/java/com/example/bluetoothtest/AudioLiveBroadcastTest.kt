package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A source and a listener, both the app's own code, joined over one secure link: the source signs
 * and sends what its encoder port produces, the listener verifies it record by record.
 */
class AudioLiveBroadcastTest {
    private val source = KeyPairSigningIdentity(generateEcKeyPair())
    private val hopKey = ByteArray(32) { 3 }
    private val contentKey = ByteArray(32) { 7 }
    private val wire = ByteArrayOutputStream()
    private val signer = AudioLiveSigner(source, UUID.randomUUID(), preset = 2)
    private val writer = EndToEndStreamWriter(
        SecureRecordWriter(wire, hopKey), EndToEndContentSealer(contentKey), source.nodeId,
        useMeshEnvelope = true, meshStreamId = signer.streamId,
    )
    private val sink = object : AudioLiveSink {
        override fun sendAudioLiveRecord(record: AudioLiveSignedRecord) {
            writer.writeAudioLiveRecord(record)
        }

        override fun discardQueuedAudio() = 0
    }

    /**
     * The encoder port the test drives: it reports the level of a 440 Hz tone it makes and hands
     * on one 20 ms mono Opus packet (CELT TOC, then a counter) per frame.
     */
    private class TonePort(
        private val onConfig: (ByteArray) -> Unit,
        private val onFrame: (ByteArray) -> Unit,
        private val onLevel: (Float) -> Unit,
    ) : AudioLiveEncoderPort {
        private val tone = ByteArray(1920).also { pcm ->
            for (i in 0 until 960) {
                val sample = (8_000 * sin(2 * PI * 440 * i / 48_000)).toInt()
                pcm[2 * i] = sample.toByte()
                pcm[2 * i + 1] = (sample shr 8).toByte()
            }
        }
        var sent = 0
        override val encoderName = "test tone"

        override fun start() = onConfig(NativeOpusConfig.codec2Block(1, 312, 48_000))

        fun frames(count: Int) = repeat(count) {
            onLevel(AudioLiveLevel.rms(tone))
            onFrame(byteArrayOf(0xF8.toByte(), sent.toByte(), (sent shr 8).toByte()).also { sent++ })
        }

        override fun close() = Unit
    }

    private fun listener(expected: NodeId = source.nodeId) = EndToEndStreamReader(
        SecureRecordReader(ByteArrayInputStream(wire.toByteArray()), hopKey),
        EndToEndContentOpener(contentKey), expected,
    ).apply { audioClockMs = { 0L } }

    private fun broadcast(levels: MutableList<Float> = mutableListOf()): TonePort {
        var port: TonePort? = null
        val live = AudioLiveSource.forTest(
            AudioLiveSendConfig(signer, framesPerRecord = 4),
            { _, _, onConfig, onFrame, onLevel, _, _ -> TonePort(onConfig, onFrame, onLevel).also { port = it } },
            onLevel = { levels += it },
            nowUs = { 1_000_000L },
        )
        writer.writeAudioLiveHeader(signer)
        live.attach(sink)
        return port!!.also {
            it.frames(8)
            live.mute()
            it.frames(4)
            live.unmute()
            // Stopping sends the last two frames as one short record.
            it.frames(2)
            live.stop()
        }
    }

    @Test
    fun aListenerVerifiesWhatTheSourceSendsAndHearsSilenceWhileMuted() {
        val levels = mutableListOf<Float>()
        broadcast(levels)
        val reader = listener()
        val header = reader.readHeader(allowAudioOnly = true)
        assertEquals(2, header.audioLivePreset)
        assertArrayEquals(source.publicKeyEncoded, header.audioLiveAuth!!.identitySpki)
        val config = (reader.readStreamContent() as ReceivedStreamContent.Media).packet
        assertEquals(StreamProtocol.FLAG_AUDIO or StreamProtocol.FLAG_CODEC_CONFIG, config.flags)
        val units = (0 until 14).map { (reader.readStreamContent() as ReceivedStreamContent.Media).packet }
        units.forEachIndexed { i, unit ->
            assertEquals(1_000_000L + i * 20_000L, unit.presentationTimeUs)
            val expected = if (i in 8..11) AudioLiveBatcher.SILENT_FRAME
            else byteArrayOf(0xF8.toByte(), i.toByte(), 0)
            assertArrayEquals("unit $i", expected, unit.payload)
        }
        // The meter follows the tone, and reads zero while muted.
        assertTrue(levels.take(8).all { it > 0.15f && it < 0.2f })
        assertEquals(List(4) { 0f }, levels.subList(8, 12))
    }

    @Test
    fun aRecordOrHeaderSignedByAnotherKeyIsRefused() {
        val forger = KeyPairSigningIdentity(generateEcKeyPair())
        writer.writeAudioLiveHeader(signer)
        // Someone holding the content key but not the source's stream key signs a record.
        val forged = AudioLiveSigner(forger, signer.streamId, preset = 2).sign(8, 0L, AudioLiveBatcher.SILENT_FRAME)
        writer.writeAudioLiveRecord(forged)
        writer.writeAudioLiveRecord(signer.sign(8, 0L, AudioLiveBatcher.SILENT_FRAME))
        val reader = listener()
        reader.readHeader(allowAudioOnly = true)
        val refused = assertThrows(IllegalArgumentException::class.java) { reader.readStreamContent() }
        assertEquals("Audio record signature does not verify", refused.message)
        // The genuine record after it still plays.
        val next = (reader.readStreamContent() as ReceivedStreamContent.Media).packet
        assertArrayEquals(AudioLiveBatcher.SILENT_FRAME, next.payload)
        // A listener expecting someone else refuses the stream at its header.
        assertThrows(IllegalArgumentException::class.java) {
            listener(forger.nodeId).readHeader(allowAudioOnly = true)
        }
    }
}
