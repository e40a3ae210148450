package com.example.bluetoothtest

/**
 * Rule for whether the native (libaom) encoder path may run, based on the band verification verdict.
 */
internal object NativeBandRule {
  /** Minimum SDK level at which the band can be verified. */
  const val MIN_VERIFY_SDK = 33

  /** Whether this device's SDK level allows verifying the band. */
  fun canVerify(sdkInt: Int): Boolean = sdkInt >= MIN_VERIFY_SDK

  /**
   * The refusal reason for a given pre-check verdict, or null if the AOM path may proceed.
   * TOO_LOW -> "band_low".
   * UNKNOWN -> "band_unverified".
   */
  fun refusal(verdict: AwareBand.Verdict): String? = when (verdict) {
    // The when is exhaustive, so a new Verdict value fails to compile until it is mapped here.
    AwareBand.Verdict.OK -> null
    AwareBand.Verdict.TOO_LOW -> "band_low"
    // An unverifiable band refuses just like a low one, so only OK lets the path proceed.
    AwareBand.Verdict.UNKNOWN -> "band_unverified"
  }
}
