/*
 * Builds the inbound probe's settings from optional raw values; parse returns null for an unknown
 * role, else fills gaps with defaults and clamps each value into range.
 */
package com.example.bluetoothtest

data class InboundProbeConfig(
    val role: Role,
    val dials: Int,
    val holdMs: Long,
    val gapMs: Long,
    val kbps: Int,
) {
    enum class Role(val label: String) { SERVER("server"), DIAL("dial") }

    companion object {
        const val DEFAULT_DIALS = 15
        const val DEFAULT_HOLD_MS = 20_000L
        const val DEFAULT_GAP_MS = 2_000L
        const val DEFAULT_KBPS = 60

        fun parse(role: String?, dials: Int?, holdMs: Int?, gapMs: Int?, kbps: Int?): InboundProbeConfig? {
            // Matching is exact and case-sensitive, so null or "Server" yields null.
            val parsedRole = Role.values().firstOrNull { it.label == role } ?: return null
            // For example, dials=500 becomes 200, and a null holdMs becomes 20000.
            return InboundProbeConfig(
                role = parsedRole,
                dials = (dials ?: DEFAULT_DIALS).coerceIn(1, 200),
                holdMs = (holdMs?.toLong() ?: DEFAULT_HOLD_MS).coerceIn(1_000L, 600_000L),
                gapMs = (gapMs?.toLong() ?: DEFAULT_GAP_MS).coerceIn(0L, 60_000L),
                kbps = (kbps ?: DEFAULT_KBPS).coerceIn(1, 400),
            )
        }
    }
}
