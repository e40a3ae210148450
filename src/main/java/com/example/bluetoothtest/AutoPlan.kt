/*
 * Records a chosen rung plus video, link and wire rates; a null rung means audio-only.
 */
package com.example.bluetoothtest

data class AutoPlan(
    val rung: AutoRung?,          // null = audio-only
    val videoKbps: Int,
    val linkKbps: Int,
    val linkAssumed: Boolean,
    val audioWireKbps: Int,
    val wireKbps: Double,
    val evidence: String = "",
) {
    val audioOnly: Boolean get() = rung == null
    /**
     * Joins fields with pipes, rounds wireKbps to whole units, and appends evidence only if
     * non-empty.
     */
    fun log(): String =
        "rung=${rung?.label ?: "audio_only"} | videoKbps=$videoKbps | " +
            "linkKbps=$linkKbps | linkAssumed=$linkAssumed | " +
            "wireKbps=${"%.0f".format(wireKbps)}" +
            (if (evidence.isEmpty()) "" else " | evidence=$evidence")
}
