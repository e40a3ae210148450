package com.example.bluetoothtest

/**
 * A remembered encoder burst measurement, stored as a versioned
 * comma-separated string. It fits when bursts stay at or under half a
 * second and the encode load, if known, stays at or under 0.8.
 */
data class EncoderBurstRecord(
    val burstSeconds: Double,
    val encodeLoad: Double?,
    val sessions: Int,
    val updatedAtMs: Long,
) {
    /**
     * Both limits are inclusive, so a burst of exactly 0.5 s with load 0.8 still fits.
     */
    val fits: Boolean
        get() = burstSeconds <= 0.5 && (encodeLoad == null || encodeLoad <= 0.8)

    companion object {
        // Returns null unless there are exactly five fields tagged v1, a non-negative burst, and
        // parseable numbers; "-" means unknown load.
        fun decode(value: String): EncoderBurstRecord? {
            val fields = value.split(",")
            if (fields.size != 5 || fields[0] != "v1") return null
            val burst = fields[1].toDoubleOrNull()?.takeIf { it >= 0.0 } ?: return null
            val load = if (fields[2] == "-") null
            else fields[2].toDoubleOrNull() ?: return null
            val sessions = fields[3].toIntOrNull() ?: return null
            val updatedAtMs = fields[4].toLongOrNull() ?: return null
            return EncoderBurstRecord(burst, load, sessions, updatedAtMs)
        }
    }

    /**
     * Inverse of decode: a null load is written as "-".
     */
    fun encode(): String =
        listOf("v1", burstSeconds.toString(), encodeLoad?.toString() ?: "-", sessions.toString(), updatedAtMs.toString())
            .joinToString(",")
}
