package com.example.bluetoothtest

/**
 * The payload is a 4-byte sequence, then the body, then a 64-byte signature, as built by
 * AudioLiveSigner.sign.
 */
class AudioLiveSignedRecord(
    val flags: Int,
    val presentationTimeUs: Long,
    /** `sequence || body || signature` record payload. */
    val payload: ByteArray,
)
