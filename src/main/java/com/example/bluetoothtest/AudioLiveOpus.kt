/*
 * Checks Opus data for the live-audio path: a packet passes only if it is a single mono frame with
 * an accepted config, and a codec config passes only if its mono header fields match.
 */
package com.example.bluetoothtest

object AudioLiveOpus {
    private val TWENTY_MS_CONFIGS = setOf(1, 5, 9, 13, 15, 19, 23, 27, 31)

    fun isSingle20msMonoFrame(unit: ByteArray): Boolean {
        if (unit.isEmpty() || unit.size > 1275) return false
        val toc = unit[0].toInt() and 0xFF
        val config = toc ushr 3
        val stereo = toc and 0x04 != 0
        val code = toc and 0x03
        // For example, a first byte of 0x08 gives config 1, a clear stereo bit and code 0, so the
        // check returns true.
        return !stereo && code == 0 && config in TWENTY_MS_CONFIGS
    }

    fun isMonoConfig(payload: ByteArray): Boolean {
        return try {
            // If normalize throws IllegalArgumentException, the result is false.
            val config = OpusCodecConfig.normalize(listOf(payload)).first()
            config.size >= 19 && config[8].toInt() == 1 && config[9].toInt() == 1 && config[18].toInt() == 0
        } catch (_: IllegalArgumentException) {
            false
        }
    }
}
