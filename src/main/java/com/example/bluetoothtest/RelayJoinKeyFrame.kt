package com.example.bluetoothtest

/**
 * Gates key-frame requests for a joining relay: a request goes through only when enabled, the
 * child relays, and at least [calmMs] have passed since the previous request. Every request,
 * whether it goes through or not, restarts the interval.
 */
class RelayJoinKeyFrame(startedAtMs: Long, private val calmMs: Long = CALM_MS) {
  /**
   * The first request also needs calmMs to have passed since construction.
   */
  private var lastRequestAtMs = startedAtMs

  @Synchronized
  fun onRequest(nowMs: Long, enabled: Boolean, childRelays: Boolean): Boolean {
    val sinceMs = nowMs - lastRequestAtMs
    val calmElapsed = sinceMs >= calmMs
    // Updated even on refusal. Requests that keep arriving less than calmMs apart, for example
    // every 1500 ms with a 2000 ms calm, are all refused.
    lastRequestAtMs = nowMs
    return enabled && childRelays && calmElapsed
  }

  companion object {
    const val CALM_MS = 2_000L
  }
}
