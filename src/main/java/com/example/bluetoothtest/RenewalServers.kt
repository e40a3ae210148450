package com.example.bluetoothtest

import java.io.Closeable

/** Holds the bound renewal server and at most one fresh attempt. */
class RenewalServers<T : Closeable> {

  private var bound: T? = null
  private var attempt: T? = null
  private var closed = false

  /**
   * Opens an attempt. A previous attempt still open is closed here. Refused after [closeAll].
   */
  @Synchronized
  fun startAttempt(server: T): Boolean {
    if (closed) {
      return false
    }
    // A failing close is swallowed so the new attempt is still stored.
    attempt?.let { runCatching { it.close() } }
    attempt = server
    return true
  }

  /** The open attempt, if any. */
  @Synchronized fun attempt(): T? = attempt

  /** The bound server, if any. */
  @Synchronized fun bound(): T? = bound

  /** The attempt gives up: close it and clear it; the bound server is untouched. */
  @Synchronized
  fun abandonAttempt() {
    attempt?.let { runCatching { it.close() } }
    attempt = null
  }

  /** Promotes the attempt; returns the server it replaces, to be closed by the caller. */
  @Synchronized
  fun promote(): T? {
    val retiring = bound
    // With no attempt open, the bound slot becomes empty and the old server is still returned.
    bound = attempt
    attempt = null
    return retiring
  }

  /** Closes both; later attempts are refused. */
  @Synchronized
  fun closeAll() {
    // Set first so a racing startAttempt is refused. Each close is caught so one failure can't
    // skip the other.
    closed = true
    attempt?.let { runCatching { it.close() } }
    bound?.let { runCatching { it.close() } }
    attempt = null
    bound = null
  }
}
