/*
 * Decides when a stream may move from BLE L2CAP to BLE GATT and builds the log lines and user
 * notices for those decisions. The fallback counts as on only when the auto-GATT settings are
 * enabled and the streams switch is set; `active()` combines the two, and callers pass that result
 * into the receiver and viewer checks. On the receiver side, `receiverRestart` chooses whether to
 * restart on GATT, and `receiverTransport` picks the transport to use. On the sender side,
 * `poolFor` sorts each viewer request into the primary pool or the GATT pool. `admitGattChild`
 * then checks the GATT slot, the link rate and the aggregate budget, in that order.
 */
package com.example.bluetoothtest

import kotlin.ranges.coerceAtLeast

object StreamGattFallback {
  const val EXTRA_STREAMS: String = "test_coc_auto_gatt_streams"

  @Volatile var streamsSwitch: Boolean = false

  /**
   * The launch extra counts only for a debug build that was started as a benchmark launch; every
   * other case returns `shipped`. Example: debugBuild true, benchmarkLaunch false, extra true
   * gives false.
   */
  fun resolveSwitch(
    debugBuild: Boolean,
    benchmarkLaunch: Boolean,
    extra: Boolean,
    shipped: Boolean = false,
  ): Boolean = if (debugBuild && benchmarkLaunch) extra else shipped

  fun active(
    auto: CocAutoGattSettings = CocAutoGatt.current,
    streams: Boolean = streamsSwitch,
  ): Boolean = auto.enabled && streams

  enum class ReceiverRestart(val label: String, val restart: Boolean) {
    RESTART_ON_GATT("restart_on_gatt", true),
    OFF("off", false),
    NOT_L2CAP("not_l2cap", false),
    NOT_LISTEN_FAILURE("not_listen_failure", false),
    WAS_ACTIVE("was_active", false),
    STREAM_ENDED("stream_ended", false),
    ALREADY_FALLEN_BACK("already_fallen_back", false),
  }

  fun receiverRestart(
    active: Boolean,
    receiverTransport: BluetoothTransportOption,
    stopKind: ReceiverStopKind,
    listenFailed: Boolean,
    wasActive: Boolean,
    ended: Boolean,
    ledgerAlreadyForced: Boolean,
  ): ReceiverRestart = when {
    // The first guard that matches wins. Example: an active L2CAP receiver whose listen failed at
    // STARTUP, with wasActive and ended both true, gets WAS_ACTIVE. RESTART_ON_GATT, the only
    // verdict with `restart` set, needs every guard to pass.
    !active -> ReceiverRestart.OFF
    receiverTransport != BluetoothTransportOption.BLE_L2CAP -> ReceiverRestart.NOT_L2CAP
    stopKind != ReceiverStopKind.STARTUP || !listenFailed -> ReceiverRestart.NOT_LISTEN_FAILURE
    wasActive -> ReceiverRestart.WAS_ACTIVE
    ended -> ReceiverRestart.STREAM_ENDED
    ledgerAlreadyForced -> ReceiverRestart.ALREADY_FALLEN_BACK
    else -> ReceiverRestart.RESTART_ON_GATT
  }

  fun receiverTransport(
    offered: BluetoothTransportOption,
    active: Boolean,
    forced: CocTransportChoice?,
  ): BluetoothTransportOption =
    if (active && offered == BluetoothTransportOption.BLE_L2CAP && forced != null)
      BluetoothTransportOption.BLE_GATT
    else offered

  fun listenFailedNotice(detail: String, fallbackActive: Boolean): String =
    "This phone's Bluetooth could not listen for L2CAP streams ($detail). " +
      if (fallbackActive) "Trying BLE GATT. Turning Bluetooth off and on restores L2CAP."
      else "Turn Bluetooth off and on to restore it."

  fun restartNotice(choice: CocTransportChoice): String =
    "Using BLE GATT for this stream: L2CAP unavailable on this phone (requested " +
      "${choice.requested.shortLabel}, using ${choice.effective.shortLabel}). " +
      "Turning Bluetooth off and on restores L2CAP."

  fun listenFailedLine(
    transport: BluetoothTransportOption,
    streamToken: Int,
    cause: String,
    registrations: Int,
    auto: CocAutoGattSettings,
    streamsSwitch: Boolean,
    injected: Boolean,
  ): String = buildString {
    append("stream_listen_failed: transport=")
    append(transport.name)
    append(" | token=")
    append(streamToken)
    append(" | cause=")
    append(cause)
    append(" | cocRegistrations=")
    append(registrations)
    append(" | threshold=")
    append(auto.threshold)
    append(" | coc_auto_gatt=")
    append(auto.enabled)
    append(" | streams_gatt=")
    append(streamsSwitch)
    append(" | injected=")
    append(injected)
  }

  fun restartLine(verdict: ReceiverRestart, choice: CocTransportChoice?, streamToken: Int): String =
    buildString {
      append("stream_gatt_fallback: side=receiver | event=")
      append(verdict.label)
      append(" | token=")
      append(streamToken)
      // The choice's log text is appended only when a choice is present.
      choice?.let {
        append(" | ")
        append(it.logLine())
      }
    }

  fun acceptsViewerRequest(
    request: BluetoothTransportOption,
    session: BluetoothTransportOption,
    active: Boolean,
  ): Boolean =
    request == session ||
      (active &&
        session == BluetoothTransportOption.BLE_L2CAP &&
        request == BluetoothTransportOption.BLE_GATT)

  const val GATT_POOL_CAPACITY: Int = 1

  enum class ChildPool { PRIMARY, GATT_POOL, NOT_ACCEPTED }

  fun poolFor(
    request: BluetoothTransportOption,
    session: BluetoothTransportOption,
    active: Boolean,
  ): ChildPool = when {
    // Equality is tested first, so a matching request always lands in PRIMARY and GATT_POOL is
    // reached only by a GATT request on an L2CAP session.
    request == session -> ChildPool.PRIMARY
    acceptsViewerRequest(request, session, active) -> ChildPool.GATT_POOL
    else -> ChildPool.NOT_ACCEPTED
  }

  enum class GattChildVerdict(val label: String, val admit: Boolean) {
    ADMIT("admit", true),
    REFUSE_POOL_FULL("gatt_pool_full", false),
    REFUSE_RATE("gatt_rate", false),
    REFUSE_AGGREGATE("aggregate_budget", false),
  }

  data class GattChildInput(
    val gattChildren: Int,
    val poolCapacity: Int,
    val gattChargedKbps: Double,
    val l2capCommittedKbps: Double,
    val aggregateBudgetKbps: Double,
    val needKbps: Double,
    val gattLinkCapacityKbps: Double,
  )

  data class GattChildAdmission(val verdict: GattChildVerdict, val chargeKbps: Double)

  /**
   * A refusal charges 0.0, and an admission charges exactly `needKbps`. Example: committed 800
   * plus charged 0 plus need 300 is over a budget of 1000, so the result is REFUSE_AGGREGATE even
   * when the slot and rate checks pass.
   */
  fun admitGattChild(input: GattChildInput): GattChildAdmission = when {
    input.gattChildren >= input.poolCapacity ->
      GattChildAdmission(GattChildVerdict.REFUSE_POOL_FULL, 0.0)
    input.needKbps > input.gattLinkCapacityKbps ->
      GattChildAdmission(GattChildVerdict.REFUSE_RATE, 0.0)
    input.l2capCommittedKbps + input.gattChargedKbps + input.needKbps >
      input.aggregateBudgetKbps -> GattChildAdmission(GattChildVerdict.REFUSE_AGGREGATE, 0.0)
    else -> GattChildAdmission(GattChildVerdict.ADMIT, input.needKbps)
  }

  fun fanOutBudgetKbps(aggregateBudgetKbps: Double, gattChargedKbps: Double): Double =
    (aggregateBudgetKbps - gattChargedKbps).coerceAtLeast(0.0)

  fun poolLine(
    input: GattChildInput,
    admission: GattChildAdmission,
    l2capChildren: Int,
  ): String = buildString {
    append("stream_gatt_pool: event=")
    append(if (admission.verdict.admit) "admit" else "refuse")
    append(" | reason=")
    append(admission.verdict.label)
    append(" | gattChildren=")
    append(input.gattChildren)
    append("/")
    append(input.poolCapacity)
    append(" | l2capChildren=")
    append(l2capChildren)
    append(" | needKbps=")
    // Rates are cut to whole numbers by `toInt`, so fractions are dropped from the log.
    append(input.needKbps.toInt())
    append(" | gattLinkCapacityKbps=")
    append(input.gattLinkCapacityKbps.toInt())
    append(" | chargedKbps=")
    append(admission.chargeKbps.toInt())
    append(" | gattChargedKbps=")
    append(input.gattChargedKbps.toInt())
    append(" | l2capCommittedKbps=")
    append(input.l2capCommittedKbps.toInt())
    append(" | budgetKbps=")
    append(input.aggregateBudgetKbps.toInt())
  }

  fun refusalStatus(verdict: GattChildVerdict): String = when (verdict) {
    GattChildVerdict.REFUSE_POOL_FULL ->
      "A receiver that can only use BLE GATT was not admitted: the GATT slot is in use."
    GattChildVerdict.REFUSE_RATE ->
      "A receiver that can only use BLE GATT was not admitted: " +
        "this stream is too fast for a GATT link."
    GattChildVerdict.REFUSE_AGGREGATE ->
      "A receiver that can only use BLE GATT was not admitted: " + "it would take airtime from the other viewers."
    // Admission has no refusal text, so it yields an empty string.
    GattChildVerdict.ADMIT -> ""
  }
}
