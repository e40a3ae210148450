package com.example.bluetoothtest

/**
 * Rate per reason, not per event: a failure whose signature repeats within [windowMs] of the last
 * one counts as a repeat, and from [repeatsBeforeBackoff] repeats on the delay doubles from
 * [firstDelayMs] up to [maxDelayMs].
 */
class RepeatedFailureBackoff(
    private val repeatsBeforeBackoff: Int = 3,
    private val windowMs: Long = 60_000,
    private val firstDelayMs: Long = 2_000,
    private val maxDelayMs: Long = 30_000,
) {
  private var signature: String? = null

  /** Consecutive repeats of the current signature. */
  var repeats = 0
    private set

  private var lastFailureAtMs = 0L

  /**
   * Records a failure and returns the delay before running again; zero means now. A failure AFTER a
   * long quiet stretch is news, not a repeat.
   */
  fun record(signature: String, nowMs: Long): Long {
    // The window is inclusive, so a gap of exactly 60000 still repeats. Any other signature
    // restarts the count at 1.
    repeats =
        if (signature == this.signature && nowMs - lastFailureAtMs <= windowMs) repeats + 1 else 1
    this.signature = signature
    lastFailureAtMs = nowMs
    // With defaults, the 1st and 2nd failures return 0. The 3rd returns 2000, then 4000, 8000,
    // 16000, and 30000 from the 7th on.
    if (repeats < repeatsBeforeBackoff) return 0
    // The cap of 20 bounds the shift; maxDelayMs then clamps the result.
    val doublings = (repeats - repeatsBeforeBackoff).coerceAtMost(20)
    return (firstDelayMs shl doublings).coerceAtMost(maxDelayMs)
  }

  /** Clears the recorded failures. */
  fun reset() {
    // With no signature, the next failure always counts as 1.
    signature = null
    repeats = 0
    lastFailureAtMs = 0
  }
}
