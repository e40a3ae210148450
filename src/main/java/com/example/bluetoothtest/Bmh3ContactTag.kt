package com.example.bluetoothtest

/**
 * A contact-authorization tag key τ plus its advert binding β, ready for one
 * check attempt. [Bmh3ContactTags] produces them.
 *
 * [qrGate] set: this check is gated to QR evidence.
 *
 * [expectedPeer]: the peer this check may authorize. Null ⇒ not peer-gated.
 */
class Bmh3ContactTag(
    val key: ByteArray,
    val binding: ByteArray,
    val expectedPeer: NodeId? = null,
    val qrGate: QrTagGate? = null,
) {
    /**
     * Wrong sizes throw IllegalArgumentException, so every tag holds a 32-byte key and an 11-byte
     * binding.
     */
    init {
        // 32-byte tag key, 11-byte binding.
        require(key.size == 32 && binding.size == 11)
    }

    /** True when this check is gated to QR evidence. */
    fun isQr(): Boolean = qrGate != null
}
