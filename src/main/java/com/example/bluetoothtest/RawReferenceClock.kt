package com.example.bluetoothtest

/** A PTS origin paired with the monotonic instant it corresponds to. */
data class RawReferenceClock(
  /** PTS value at sample 0. */
  val ptsOriginUs: Long,
  /** Monotonic time, in nanoseconds, at sample 0. */
  val monotonicOriginNs: Long
) {
  /** Sample index of the latest 20 ms (960-sample) packet boundary reached by [nowNs]. */
  fun duePacketSample(nowNs: Long): Long {
    val elapsedNs = maxOf(0L, nowNs - monotonicOriginNs)
    // Floors to whole packets: 45 ms elapsed gives sample 1920, and times before the origin clamp
    // to 0.
    return elapsedNs / 20_000_000L * 960L
  }

  /** Monotonic deadline for [sample] at 48 kHz. */
  fun packetDeadlineNs(sample: Long): Long {
    // Multiplying before dividing keeps precision: sample 960 lands 20 ms past the origin.
    return monotonicOriginNs + 1_000_000_000L * sample / 48_000L
  }
}
