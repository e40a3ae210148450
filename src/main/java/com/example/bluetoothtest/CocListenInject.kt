package com.example.bluetoothtest

import java.io.IOException

/**
 * Runtime fault-injection hook for the LE CoC listen path: when armed for a role, the listen
 * for that role fails with [InjectedListenFailure].
 *
 * DEBUG-ONLY: release builds ignore the value entirely.
 */
internal object CocListenInject {
  /**
   * Also embedded in the injected failure's message, so a log shows which key armed it.
   */
  const val EXTRA = "test_coc_listen_inject"

  /** Role value for the stream listener. */
  const val STREAM = "stream"

  /** The armed role, or null when no failure is injected. */
  @Volatile
  var value: String? = null

  /** True iff the running build should inject a failure for [role]. No-op in release builds. */
  fun shouldFail(debugBuild: Boolean, configured: String?, role: String): Boolean =
    debugBuild && configured == role

  @Throws(InjectedListenFailure::class)
  fun failIfRequested(role: String) {
    // BuildConfig.DEBUG is false in release builds, so nothing is thrown there, whatever value
    // holds.
    if (shouldFail(BuildConfig.DEBUG, value, role)) throw InjectedListenFailure(role)
  }

  /** Thrown in place of a real listen failure. */
  class InjectedListenFailure(role: String) :
    IOException("injected LE CoC listen failure ($EXTRA=$role)")
}
