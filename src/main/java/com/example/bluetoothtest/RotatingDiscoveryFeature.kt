/*
 * Declares the rotating-ID discovery feature together with a mutable runtime switch.
 */
package com.example.bluetoothtest

/** Rollout gate for rotating-ID discovery. */
internal object RotatingDiscoveryFeature {
  const val EXTRA: String = "test_rotating_ids"
  const val DEFAULT_ENABLED: Boolean = true
  /**
   * Volatile, so a write on one thread is seen by the others.
   */
  @Volatile
  var enabled: Boolean = false

  val spec = FeatureSpec(
    "rotating_ids",
    null,
    DEFAULT_ENABLED,
    EXTRA,
    group = "connectivity",
  )
}
