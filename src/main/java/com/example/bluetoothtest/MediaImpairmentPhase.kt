/*
 * Describes one time window of media impairment and rejects out-of-range settings on construction.
 */
package com.example.bluetoothtest

data class MediaImpairmentPhase(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val delayMs: Long,
    val jitterMs: Long,
    val rateBps: Long,
    val dropEvery: Long,
    val burstEvery: Long,
    val burstLength: Long
) {
    init {
        require(Regex("[A-Za-z0-9_-]{1,80}").matches(id)) { "Invalid impairment phase id" }
        require(startMs in 0..86_400_000L)
        // endMs must exceed startMs, so a window is never empty, and both stay within 86,400,000
        // ms (one day).
        require(endMs in 1..86_400_000L && startMs < endMs)
        require(delayMs in 0..5_000L)
        require(jitterMs in 0..5_000L)
        require(rateBps in 0..1_000_000_000L)
        require(dropEvery in 0..1_000_000L)
        require(burstEvery in 0..1_000_000L)
        // Burst length cannot exceed the period, and the next check makes zero in one force zero
        // in the other. For example, burstEvery 10 with burstLength 0 is rejected.
        require(burstLength in 0..burstEvery)
        require((burstEvery == 0L) == (burstLength == 0L)) {
            "Burst period and length must both be enabled"
        }
    }
}
