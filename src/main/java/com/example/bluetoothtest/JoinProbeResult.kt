/*
 * Carries one join-probe measurement and formats it as a single pipe-separated BENCHMARK log line
 * tagged with the caller's role and peer.
 */
package com.example.bluetoothtest

internal data class JoinProbeResult(
    val measuredKbps: Int,
    val seedKbps: Int,
    val probeMs: Long,
    val fallback: Boolean,
    val linkBound: Boolean,
) {
    fun benchmarkLine(role: String, peer: String): String =
        "BENCHMARK join_probe_seed: role=$role | peer=$peer | measuredKbps=$measuredKbps | " +
            "seedKbps=$seedKbps | probeMs=$probeMs | fallback=$fallback | linkBound=$linkBound"
}
