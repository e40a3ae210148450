package com.example.bluetoothtest

/**
 * Helper-host seam for the relay registry: host-side admission and telemetry callbacks.
 */
interface RelayHelperHost {
  /**
   * These five members have no default bodies, so every host must implement them, unlike the seek
   * hooks below.
   */
  fun offerOpened(helperActive: Boolean, consent: Boolean)
  fun relayStarted(relays: Int)
  fun relayEnded()
  fun helperActive(): Boolean
  fun consentOn(): Boolean
  /**
   * Reason-coded admission decision for a relay request.
   *
   * [rotating] marks rotation requests; [parentKey] optionally identifies the parent.
   */
  fun admit(
    parentNodeId: NodeId,
    target: ByteArray,
    budget: Int,
    transport: BluetoothTransportOption,
    rotating: Boolean,
    parentKey: String? = null,
  ): RelayAdmission

  /** Seek capability bits; null = no seek support. */
  fun seekFeatures(): Int? = null

  /** Seek admission gate; refuses by default. */
  fun admitSeek(
    budget: Int,
    requestedMs: Int,
    transport: BluetoothTransportOption,
  ): SeekAdmission = SeekAdmission.Refuse(RelaySetupFailure.REFUSED, "off")

  /** Seek scan accounting for [owner]; [done] reports when the attempt is over. */
  fun seekScan(owner: Any, untilMs: Long, done: () -> Boolean): Long = 0L

  /** Seek charge for [owner]; [dial] selects the dial path. */
  fun seekCharge(owner: Any, dial: Boolean) {}

  /** Seek attempt finished; [ready] tells whether it produced a usable result. */
  fun seekFinished(owner: Any, startedMs: Long, ready: Boolean) {}
  /**
   * No default body here either, so every host must report route outcomes along with a failure
   * reason.
   */
  fun routeOutcome(route: RelayRoute, ready: Boolean, reason: RelaySetupFailure?)
}
