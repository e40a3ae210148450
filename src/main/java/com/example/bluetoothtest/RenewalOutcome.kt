package com.example.bluetoothtest

/**
 * The DEFERRED_ outcomes are retried later. PENDING waits on an attempt already running.
 */
enum class RenewalOutcome {
  /** Nothing due. */
  NOT_DUE,
  /** Renewal is disabled. */
  DISABLED,
  /** Due but there is nothing left to renew. */
  NOTHING_TO_RENEW,
  /** Due but deferred by the call; retried later. */
  DEFERRED_CALL,
  /** Due but the quota is full; retried later. */
  DEFERRED_QUOTA,
  /** A renewal is already under way: wait for its verdict. */
  PENDING,
  /** A renewal was started. */
  STARTED,
}
