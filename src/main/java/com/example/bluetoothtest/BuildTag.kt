package com.example.bluetoothtest

/**
 * A release number carried in the first two bytes of a signed handshake
 * hello's nonce. It is read only from peers that set [LINK_HELLO_BIT] in
 * their transport mask.
 */
data class BuildTag(
    val releaseNumber: Int,
    /** Whether the build is signed with the release key. */
    val releaseKey: Boolean,
) {
    init {
        // The top bit is left free for RELEASE_KEY_FLAG, and zero is kept to mean no tag.
        require(releaseNumber in 1 until 0x8000) { "Invalid release number $releaseNumber" }
    }

    /** Two bytes: the release number, with the top bit set for a release-key build. */
    fun encode(): Int =
        releaseNumber or if (releaseKey) RELEASE_KEY_FLAG else 0

    companion object {
        /** Transport-mask bit a peer sets when its hello nonce carries a tag. */
        const val LINK_HELLO_BIT = 0x80
        const val TAG_BYTES = 2

        private const val RELEASE_KEY_FLAG = 0x8000

        /** Returns a copy of the nonce with the tag written into its first two bytes. */
        fun applyTo(
            nonce: ByteArray,
            tag: BuildTag,
        ): ByteArray {
            require(nonce.size == 32) {
                "A hello nonce is 32 bytes"
            }
            val encoded = tag.encode()
            // The caller's nonce is left unchanged.
            return nonce.copyOf().also {
                // Big-endian: 0x8005 is written as 0x80, then 0x05.
                it[0] = (encoded ushr Byte.SIZE_BITS).toByte()
                it[1] = encoded.toByte()
            }
        }

        /** Tag for this build, or null when disabled or the version code has no release number. */
        fun forBuild(
            versionCode: Long,
            signedWithReleaseKey: Boolean,
            enabled: Boolean,
        ): BuildTag? {
            if (!enabled) return null
            val number = ReleaseNumber.fromVersionCode(versionCode) ?: return null
            return BuildTag(number, signedWithReleaseKey)
        }

        fun decode(encoded: Int): BuildTag? {
            val number = encoded and 0x7FFF
            // Anything outside 16 bits, or a zero release number, means no tag.
            if (number == 0 || encoded !in 0..0xFFFF) return null
            return BuildTag(number, encoded and RELEASE_KEY_FLAG != 0)
        }

        /**
         * Reads the tag out of a peer's hello, or null when the peer did not
         * advertise [LINK_HELLO_BIT] or the nonce holds no valid tag.
         */
        fun readFrom(hello: SignedHandshakeHello): BuildTag? {
            if (hello.capabilities.transportMask and LINK_HELLO_BIT == 0) return null
            // A nonce shorter than TAG_BYTES gives null rather than an index error.
            if (hello.nonce.size < 2) return null
            // Masking with 0xFF undoes sign extension. Bytes 0x80 0x05 give 0x8005: release 5 with
            // the release key.
            val encoded = ((hello.nonce[0].toInt() and 0xFF) shl Byte.SIZE_BITS) or
                (hello.nonce[1].toInt() and 0xFF)
            return decode(encoded)
        }
    }
}
