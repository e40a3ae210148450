package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * `relayed_helper` reach-page advertising.
 *
 * Repeats the relay's reach entries as scan-response pages on a second advertising set,
 * moving to the next page once a second for as long as there are entries to repeat.
 */
class ReachAdvertiser(
  private val adapter: BluetoothAdapter,
  private val relayId: () -> ByteArray,

  /** The transport whose flags the emitted pages carry. */
  private val transport: BluetoothTransportOption,

  /** What this device has to say about helpers, read again on every tick. */
  private val entries: () -> List<AdvertisedReach>,
  private val rotating: Boolean = false,
) : Closeable {

  /**
   * Ticks, start answers, the start timeout and the simulated refusal all run on this main-looper
   * handler; only the start attempt itself runs on its own thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val closed = AtomicBoolean(false)
  private val starting = AtomicBoolean(false)

  /**
   * Every set this advertiser has started and not yet let go of, oldest first.
   *
   * A list rather than only `set`, because a set is only known once its start is answered, and
   * every attempt has to stay reachable so that it can be stopped.
   */
  private val callbacks = CopyOnWriteArrayList<ReachSetCallback>()
  @Volatile private var set: AdvertisingSet? = null

  private val watchdog = AdvertisingWatchdog()

  private val budget: AdvertisingBudget
    get() = AdvertisingBudget.shared

  private var pageIndex = 0

  /** Consecutive failed starts; reset by a successful one. */
  private var failedStarts = 0
  @Volatile private var retryAtMs = 0L

  /** Status of the last start answer; null while none has arrived. */
  @Volatile var lastStartStatus: Int? = null
    private set

  /** When the entries last went empty. */
  private var emptySinceMs = 0L

  fun start() {
    if (closed.get()) return
    handler.post { tick() }
  }

  /** Steps down for the stream's own advertisement and holds off restarting for a while. */
  fun yieldForBudget() {
    // The retry gate moves before the set is stopped, so the next tick sees no set and still waits
    // five minutes.
    retryAtMs = SystemClock.elapsedRealtime() + SKIP_RETRY_MS
    stopSet()
    Log.i("BluetoothVideo", "relayed_helper: reach_pages yielded to the stream's own advertisement")
  }

  private fun tick() {
    if (closed.get()) return
    val now = SystemClock.elapsedRealtime()
    val current = entries()
    if (current.isEmpty()) {
      // Zero means the entries were not empty at the last tick. Empty from 100 s onward, the set
      // is stopped at the first tick at or after 115 s.
      if (emptySinceMs == 0L) emptySinceMs = now
      // The set is only torn down once the entries have stayed empty for a while.
      if (set != null && now - emptySinceMs >= EMPTY_STOP_MS) stopSet()
    } else {
      emptySinceMs = 0
      val pages = ReachPageCodec.pages(
        relayPrefix = relayId(),
        relayFlags = ReachPageCodec.flagsFor(transport, idle = true),
        entries = current.map { it.entry },
        rotating = rotating,
      )
      if (pages.isNotEmpty()) {
        // The modulo keeps the index in range when the page count changes: with 3 pages and
        // pageIndex 7, page 1 is sent.
        val page = pages[pageIndex % pages.size]
        pageIndex++
        val live = set
        if (live != null) {
          // A failed update is ignored; the previous page keeps being advertised.
          runCatching { live.setScanResponseData(scanResponse(page)) }
        } else if (now >= retryAtMs) {
          startSet(page)
        }
      }
    }
    // Every tick reschedules itself, also while empty or waiting. The loop only ends in close().
    handler.postDelayed({ tick() }, 1_000L)
  }

  private fun startSet(firstPage: ByteArray) {
    // Only one start may be in flight. The flag is cleared by the stack's answer, the timeout, or
    // any early exit below.
    if (!starting.compareAndSet(false, true)) return
    thread(name = "ReachAdvertiserStart", isDaemon = true) {
      var tracked: ReachSetCallback? = null
      try {
        if (AdvertisingPolicy.budgetOn()) {
          budget.skipReason(AdvertisingSetRole.REACH)?.let { reason ->
            starting.set(false)
            Log.i(
              "BluetoothVideo",
              "${if (BuildConfig.DEBUG) "BENCHMARK " else ""}relayed_helper: reach_pages skipped | $reason",
            )
            retryAtMs = SystemClock.elapsedRealtime() + SKIP_RETRY_MS
            return@thread
          }
        }
        // A probe that fails counts as no free sets.
        val free = AdvertisingSetProbe.lastFree
          ?: runCatching { AdvertisingSetProbe.run(adapter) }.getOrDefault(0)
        // Checked again after the probe, which may be slow, so a start is not requested once
        // close() has run.
        if (closed.get()) return@thread
        // The log reports need=2. Fewer free sets skips the start and waits SKIP_RETRY_MS (five
        // minutes) before another try.
        if (free < 2) {
          starting.set(false)
          Log.i(
            "BluetoothVideo",
            "${if (BuildConfig.DEBUG) "BENCHMARK " else ""}relayed_helper: reach_pages skipped | probeFreeSets=$free need=2",
          )
          retryAtMs = SystemClock.elapsedRealtime() + SKIP_RETRY_MS
          return@thread
        }
        val advertiser = adapter.bluetoothLeAdvertiser ?: run {
          starting.set(false)
          return@thread
        }
        // Stops still pending in the budget are awaited before a new set is requested.
        if (AdvertisingPolicy.stopSettleOn()) budget.awaitPendingStops()
        // Track before the call: a synchronous refusal or an instant start must find the callback.
        val callback = ReachSetCallback(ownedBefore = budget.owned())
        callbacks.add(callback)
        tracked = callback
        // The stack's answer is the real signal; this only exists so that a callback
        // which never fires can't wedge the advertiser in a starting state.
        handler.postDelayed({ starting.set(false) }, START_TIMEOUT_MS)
        EncoderBenchGuard.check("ReachAdvertiser.advertise")
        if (AdvertisingPolicy.budgetOn() && budget.simulatedRefusal()) {
          // The simulated refusal arrives through the callback, the way the stack reports it.
          handler.post {
            callback.onAdvertisingSetStarted(null, 0, AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS)
          }
          return@thread
        }
        val failure: Int? = if (AdvertisingPolicy.nonThrowingStart()) {
          AdvertisingStart.request(
            advertiser,
            TitleAdvertiser.parameters(),
            TitleAdvertiser.primaryData(),
            scanResponse(firstPage),
            callback,
          )
        } else {
          runCatching {
            advertiser.startAdvertisingSet(
              TitleAdvertiser.parameters(),
              TitleAdvertiser.primaryData(),
              scanResponse(firstPage),
              null,
              null,
              callback,
            )
          }.exceptionOrNull()?.let { -2 }
        }
        // A start that failed at once gets no answer, so it is untracked here and backs off by its
        // failure count.
        if (failure != null) {
          callbacks.remove(callback)
          starting.set(false)
          failedStarts++
          retryAtMs = SystemClock.elapsedRealtime() +
            AdvertisingWatchdog.startFailureBackoffMs(failedStarts, false)
          Log.w("BluetoothVideo", "relayed_helper: reach_pages start failed (${AdvertisingStart.describe(failure)})")
        }
      } catch (t: Exception) {
        tracked?.let { callbacks.remove(it) }
        starting.set(false)
        failedStarts++
        retryAtMs = SystemClock.elapsedRealtime() +
          AdvertisingWatchdog.startFailureBackoffMs(failedStarts, false)
        Log.w("BluetoothVideo", "relayed_helper: reach_pages start failed ${t.javaClass.simpleName}")
      }
    }
  }

  private inner class ReachSetCallback(

    /** Sets the budget counted as owned before this one was requested. */
    val ownedBefore: Int,
  ) : AdvertisingSetCallback() {

    /** The stack has reported this set stopped. */
    @Volatile var deadByStack: Boolean = false

    @Volatile var startedOk: Boolean = false

    /** We asked for this set to stop, so its stop is not one to restart after. */
    @Volatile var stopRequested: Boolean = false

    override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
      lastStartStatus = status
      starting.set(false)
      if (closed.get() || stopRequested) {
        // Given up on while the stack was answering: a set that did start still has to be stopped.
        if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
          budget.noteStopRequested(this)
          runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertisingSet(this) }
        }
        return
      }
      if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
        startedOk = true
        failedStarts = 0
        set = advertisingSet
        // The budget may later ask this set to step down, through yieldForBudget().
        budget.acquire(this, AdvertisingSetRole.REACH) { yieldForBudget() }
      } else {
        // A refused set never started, so nothing is left to stop. The backoff also weighs whether
        // the refusal was for too many advertisers.
        callbacks.remove(this)
        failedStarts++
        val outcome = budget.noteRefused(
          role = AdvertisingSetRole.REACH,
          status = status,
          ownedBefore = ownedBefore,
          sdk = Build.VERSION.SDK_INT,
        )
        retryAtMs = SystemClock.elapsedRealtime() +
          AdvertisingWatchdog.startFailureBackoffMs(failedStarts, outcome.tooMany)
      }
      Log.i(
        "BluetoothVideo",
        "${if (BuildConfig.DEBUG) "BENCHMARK " else ""}relayed_helper: reach_pages status=$status" +
          " | tooMany=${status == AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS}",
      )
    }

    override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
      deadByStack = true
      budget.noteStopped(this)
      // Only a stop of a set that started and was not given up on counts as unexpected.
      if (stopRequested || closed.get() || !startedOk) return
      // remove() returns false if stopSet() already cleared the list. set is cleared only once no
      // tracked attempt is left.
      if (callbacks.remove(this) && callbacks.isEmpty()) set = null
      // An unexpected stop is handed to the watchdog, which plans a restart or gives up.
      val now = SystemClock.elapsedRealtime()
      when (val decision = watchdog.onUnexpectedStop()) {
        is AdvertisingWatchdog.Decision.Restart -> {
          // retryAtMs is the single gate tick() consults; with the watchdog off it never reopens.
          retryAtMs = if (AdvertisingPolicy.watchdogOn()) now + decision.delayMs else Long.MAX_VALUE
          Log.i(
            "BluetoothVideo",
            "adv_watchdog: label=reach_pages | event=restart_planned | delayMs=${decision.delayMs}" +
              " | enabled=${AdvertisingPolicy.watchdogOn()}",
          )
        }
        is AdvertisingWatchdog.Decision.GiveUp -> {
          retryAtMs = now + SKIP_RETRY_MS
          Log.i("BluetoothVideo", "adv_watchdog: label=reach_pages | event=give_up | reason=${decision.reason}")
        }
      }
    }
  }

  private fun stopSet() {
    // set is cleared first, so a tick that runs during the stop neither updates a dying set nor
    // skips a restart.
    set = null
    // The list is copied and cleared before stopping, so an attempt added meanwhile is not cleared
    // without being stopped.
    val live = callbacks.toList()
    callbacks.clear()
    live.forEach { callback ->
      // Marked before the stop call, so that a late start answer finds the request already there.
      callback.stopRequested = true
      // The budget is released before the stop is requested.
      budget.release(callback)
      // A set the stack already stopped is not noted as a requested stop.
      if (callback.startedOk && !callback.deadByStack) budget.noteStopRequested(callback)
      runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertisingSet(callback) }
    }
  }

  override fun close() {
    if (!closed.compareAndSet(false, true)) return
    // This cancels the pending tick and start timeout. An answer that still arrives is handled by
    // the closed check in the callback.
    handler.removeCallbacksAndMessages(null)
    stopSet()
  }

  private fun scanResponse(page: ByteArray): AdvertiseData =
    AdvertiseData.Builder()
      .addManufacturerData(0xFFFF, page)
      .build()

  private companion object {
    private const val START_TIMEOUT_MS = 6_000L
    private const val EMPTY_STOP_MS = 15_000L
    private const val SKIP_RETRY_MS = 5 * 60_000L
  }
}
