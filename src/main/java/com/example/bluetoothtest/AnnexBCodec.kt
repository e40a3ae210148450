package com.example.bluetoothtest

/**
 * Annex B codec, identified by its protocol id (4 = H264, 5 = HEVC).
 */
enum class AnnexBCodec(val protocolId: Int, val label: String) {
    H264(4, "H264"),
    HEVC(5, "HEVC");

    companion object {
        /**
         * An unknown id returns null instead of throwing.
         */
        fun of(protocolId: Int): AnnexBCodec? = entries.firstOrNull { it.protocolId == protocolId }
    }
}
