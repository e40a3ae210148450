package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The hop-floor policy: the one-retry rule for relay hop dials, the setup deadline and stall
 * guard around a hop, and the log lines that make retries and failures visible.
 */
object RelayHopPolicy {
  /**
   * The wait between a failed dial and its one retry.
   */
  const val RETRY_GAP_MS = 500L
  /**
   * A retry needs at least this much time left. The rescan budget also keeps it in reserve.
   */
  const val RETRY_MIN_LEFT_MS = 6000L
  /**
   * Only a dial that failed faster than this is retried. A slower failure is rethrown.
   */
  const val FAST_FAIL_MS = 2000L

  /** Cap on the rescan inside the hop window. */
  const val RESCAN_MAX_MS = 5000L

  /** Margin the hop's setup deadline keeps before the time left runs out. */
  const val HOP_SETUP_STALL_MS = 3000L

  /**
   * The message for a connect interrupted by the stop flag. It is compared exactly, so it is
   * rethrown instead of being treated as a retryable failure.
   */
  const val STOPPED_MESSAGE = "Relay setup ended while connecting the next hop"

  /** A hop takes at most one PHY retry, and only when it is eligible for one. */
  fun startHopRetry(enabled: Boolean, firstOnTwoM: Boolean, retried: Boolean): Boolean =
    !retried && phyRetryEligible(enabled, firstOnTwoM)

  fun phyRetryEligible(enabled: Boolean, firstOnTwoM: Boolean): Boolean = enabled && firstOnTwoM

  /** The rescan budget: whatever is left above the retry minimum, capped at [RESCAN_MAX_MS]. */
  fun rescanBudgetMs(leftMs: Long): Long = (leftMs - RETRY_MIN_LEFT_MS).coerceIn(0L, RESCAN_MAX_MS)

  /** One line per PHY retry from 2M to 1M, naming whether the setup stalled or failed. */
  fun phyRetryLine(node: String, stalled: Boolean, leftMs: Long, error: Throwable, debug: Boolean): String =
    (if (debug) "BENCHMARK " else "") + "adaptive_phy: link=call-relay | node=" + node +
      " | from=2M to=1M | reason=" + (if (stalled) "setup_stall" else "setup_retry") +
      " | attempt=2 | leftMs=" + leftMs + " | error=" + error.javaClass.simpleName

  /**
   * With a unified deadline, the hop's setup deadline on the elapsed-realtime clock:
   * [HOP_SETUP_STALL_MS] before the remaining time runs out. Null otherwise.
   */
  fun unifiedHopDeadline(
    unified: Boolean,
    startedNs: Long,
    remainingMs: Int,
    nowNs: Long,
    nowElapsedMs: Long = SystemClock.elapsedRealtime()
  ): SetupDeadline? {
    if (!unified) return null
    // Time left is the budget minus what has passed since the start. For example, 10000 ms
    // remaining with 4000 ms elapsed leaves 6000.
    val leftMs = remainingMs - (nowNs - startedNs) / 1_000_000L
    // Continuing the example, the deadline is now + 6000 - 3000 = now + 3000 ms. If less than the
    // margin is left, the deadline is already in the past.
    return SetupDeadline(nowElapsedMs + leftMs - HOP_SETUP_STALL_MS)
  }

  /** Without a unified deadline the PHY retry always follows; with one, only once connected. */
  fun phyRetryAfter(unified: Boolean, connected: Boolean): Boolean = !unified || connected

  /**
   * A dial is retryable only on its first attempt, when it failed within [FAST_FAIL_MS] and at
   * least [RETRY_MIN_LEFT_MS] remain.
   */
  fun connectRetryAllowed(enabled: Boolean, attempt: Int, failedAfterMs: Long, leftMs: Long): Boolean =
    enabled && attempt == 1 && failedAfterMs in 0 until FAST_FAIL_MS && leftMs >= RETRY_MIN_LEFT_MS

  /**
   * The one second-chance rule, shared by the caller's hop dial and the helper's hop open.
   *
   * A failed attempt is retried once when [connectRetryAllowed] says so: the failure time is
   * counted from the failed attempt, [beforeRetry] runs, and the retry waits [RETRY_GAP_MS].
   * A stop surfaces as [STOPPED_MESSAGE]; a connection made after the stop is discarded.
   */
  fun <T> connectWithOneRetry(
    enabled: Boolean,
    startedNs: Long,
    remainingMs: Int,
    nowNs: () -> Long,
    stopped: () -> Boolean,
    sleep: (Long) -> Unit,
    log: (String) -> Unit,
    debug: Boolean,
    beforeRetry: () -> Unit,
    onAttempt: (Int) -> Unit,
    discard: (T) -> Unit = {},
    connect: () -> T
  ): T {
    var attempt = 1
    while (true) {
      // Checked before every attempt, so a stop never starts a new dial.
      if (stopped()) throw IOException(STOPPED_MESSAGE)
      onAttempt(attempt)
      val dialStartedNs = nowNs()
      try {
        val connected = connect()
        // A connection that completes after a stop is not returned. Its discard is wrapped so a
        // discard failure cannot replace the stop message.
        if (stopped()) {
          runCatching { discard(connected) }
          throw IOException(STOPPED_MESSAGE)
        }
        return connected
      } catch (error: IOException) {
        // The stop is matched by its exact message and rethrown before the retry rule can see it.
        if (error.message == STOPPED_MESSAGE) throw error
        // Failure time is measured from this attempt's start, while time left is measured from the
        // overall start.
        val failedAfterMs = (nowNs() - dialStartedNs) / 1_000_000L
        val leftMs = remainingMs - (nowNs() - startedNs) / 1_000_000L
        // The retry rule allows only attempt 1, so there is at most one retry. Errors other than
        // IOException are never caught, so they are never retried.
        if (stopped() || !connectRetryAllowed(enabled, attempt, failedAfterMs, leftMs)) throw error
        log(connectRetryLine(failedAfterMs, leftMs, error, debug))
        // A failing beforeRetry does not prevent the retry.
        runCatching { beforeRetry() }
        sleep(RETRY_GAP_MS)
        attempt++
      }
    }
  }

  /**
   * Always six bytes, so always 12 hex digits. A shorter prefix is padded with zero bytes and a
   * longer one is truncated.
   */
  fun hex(prefix: ByteArray): String = prefix.copyOf(6).joinToString("") { "%02x".format(it) }

  fun addressTypeLabel(type: Int?): String = when (type) {
    BluetoothDevice.ADDRESS_TYPE_PUBLIC -> "public"
    BluetoothDevice.ADDRESS_TYPE_RANDOM -> "random"
    else -> "unknown"
  }

  /**
   * Keeps only the last five characters, uppercased. Null or anything under five characters reads
   * as "unknown".
   */
  fun addressSuffix(address: String?): String =
    address?.takeIf { it.length >= 5 }?.takeLast(5)?.uppercase()?.let { "..." + it } ?: "unknown"

  /**
   * One line per route offer: target, the helper that answered, whether the hop is identified by
   * a rotating id or its node prefix, and the relay budget.
   */
  fun callerRouteLine(route: RelayRoute, hopAddress: String?, addressType: Int?, debug: Boolean): String =
    (if (debug) "BENCHMARK " else "") + "relayed_route: role=caller | target=" + hex(route.target) +
      " | helper=" + hex(route.helperPrefix) +
      " | id=" + (if (route.rotating) "rdi" else "node") +
      " | budget=" + route.relays +
      " | addressType=" + addressTypeLabel(addressType) +
      if (debug) " | hopAddress=" + addressSuffix(hopAddress) else ""

  /** Who the helper's one dial targets: the next relay when budget remains, else the target. */
  fun helperNextHop(nextBudget: Int, nextPrefix: ByteArray, hopPrefix: ByteArray?): String =
    if (nextBudget > 0 && hopPrefix != null) "helper:" + hex(hopPrefix) else "target:" + hex(nextPrefix)

  /** Where a relayed hop died, on which helper attempt. */
  fun hopFailureLine(stage: String, error: Throwable, elapsedMs: Long, attempts: Int, debug: Boolean): String =
    (if (debug) "BENCHMARK " else "") + "relayed_hop: role=helper | event=failed" +
      " | stage=" + stage.lowercase() + " | error=" + error.javaClass.simpleName +
      " | elapsedMs=" + elapsedMs + " | attempts=" + attempts

  /** One event per second-chance connect, so retries are visible. */
  fun connectRetryLine(failedAfterMs: Long, leftMs: Long, error: Throwable, debug: Boolean): String =
    (if (debug) "BENCHMARK " else "") + "relayed_hop: role=helper | event=connect_retry" +
      " | attempt=2 | failedAfterMs=" + failedAfterMs + " | leftMs=" + leftMs +
      " | error=" + error.javaClass.simpleName

  /** Whether a fresh direct offer is the same helper the route named, for a retry. */
  fun helperRetryMatches(route: RelayRoute, routedVersion: Int, offer: DiscoveryAnnouncement): Boolean =
    offer.routeCost == 0 && offer.version == routedVersion && offer.isPrivateCallOffer() &&
      offer.rotating == route.rotating &&
      offer.nodeIdPrefix.contentEquals(route.helperPrefix.copyOf(6))

  /** The original peer, moved to the fresh helper's device when one was found. */
  fun retryPeer(original: BleL2capPeer, freshHelper: BleL2capPeer?): BleL2capPeer =
    freshHelper?.let { original.copy(device = it.device) } ?: original

  /**
   * Runs [onStall] once when [settle] is not called within [timeoutMs]. Exactly one of the two
   * wins. State: 0 pending, 1 settled in time, 2 stalled.
   */
  class HopSetupStallGuard(private val timeoutMs: Long, private val onStall: () -> Unit) {
    /**
     * Moves only from 0, to 1 by settle or to 2 by the stall thread, so exactly one side wins.
     */
    private val state = AtomicInteger(0)
    private val settled = CountDownLatch(1)

    val stalled: Boolean
      get() = state.get() == 2

    fun start() {
      // A daemon thread, so a pending guard never keeps the process alive.
      thread(isDaemon = true, name = "RelayHopSetupStall") {
        val inTime = try {
          settled.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
          // An interrupted wait ends the guard without calling onStall.
          return@thread
        }
        // The compareAndSet loses if settle already ran, so onStall never runs after a settle. Its
        // failure is swallowed.
        if (!inTime && state.compareAndSet(0, 2)) runCatching { onStall() }
      }
    }

    /** True when the setup settled before the stall fired. */
    fun settle(): Boolean {
      // A repeated settle after an earlier win still returns true. Once the stall has won, it
      // returns false.
      val won = state.compareAndSet(0, 1) || state.get() == 1
      // Counted down even when the stall won, so the latch is always released.
      settled.countDown()
      return won
    }
  }
}
