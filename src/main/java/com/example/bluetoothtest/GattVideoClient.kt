/*
 * Opens a Bluetooth LE GATT client link to a peer for video and retries failed dials. open runs
 * the retry loop and calls openOnce for each dial. openOnce builds one set of atomics and refs per
 * attempt, passes them to GattOpenOnceCallback, and gives awaitGattSetup a launch closure and a
 * cancel closure. launch dials, then polls a latch every 250 ms, watching for link silence and a
 * stalled MTU exchange. finish records the one result or error and releases that latch. A failure
 * comes back to open as an IOException: open first tries the pool-exhaustion ladder, then asks
 * ConnectAttempts whether to dial again or give up.
 */
package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * Holds no mutable state of its own; every per-attempt value lives in openOnce locals and is
 * shared by reference.
 */
internal object GattVideoClient {
  // Pool-exhaustion setup statuses (0x101, 0x80) handled by the pool ladder.
  // Statuses outside this set never touch the registry.
  private val POOL_STATUSES = setOf(
    257,
    128,
  )

  /**
   * Blocks the calling thread through latch waits and Thread.sleep, and returns the first
   * connection that openOnce yields. Only IOException is caught, so any other exception thrown
   * inside the loop ends it at once. The loop stops by returning a connection or by throwing the
   * error carried by a GiveUp decision.
   */
  @SuppressLint("MissingPermission")
  fun open(
    context: Context,
    device: BluetoothDevice,
    phyPreference: BlePhyPreference,
    connectionPriority: BleConnectionPriority = BleConnectionPriority.HIGH,
    onStatus: (String) -> Unit,
    acknowledgedWrites: Boolean = false,
    // Per-write timing sink. NULL = not recording.
    onWriteTiming: ((String) -> Unit)? = null,
    // Only honored in debug builds.
    deferConnectionPriority: Boolean = false,
    establishBudget: Boolean = false,
    deferPhy: Boolean = false,
    onPhyMove: () -> Unit = {},
    deadline: SetupDeadline? = null,
    config: ConnectRetryConfig = ConnectRetryConfig.current(),
    phySplit: GattPhySplit? = null,
  ): GattVideoConnection {
    // The gatt-video link's own retry loop. The retry decisions come from
    // ConnectAttempts; this loop only drives the attempts and sleeps the
    // delays it returns.
    val startedMs = SystemClock.elapsedRealtime()
    // The last five characters of the address are used only in log lines.
    val peer = device.address.takeLast(5)
    // Created once per open call, so its attempt counter and budget carry across loop iterations.
    val attempts = ConnectAttempts(
      link = ConnectAttempts.Link.GATT_VIDEO,
      config = config,
      deadline = deadline,
      startedMs = startedMs,
      establishBudget = establishBudget,
      peerTail = peer,
    )
    // Sticky: once one attempt reaches the peer, the flag stays true for every later failure
    // decision in this call.
    var linkReached = false // the peer answered during this call
    while (true) {
      // Read fresh on each iteration; poolFailureRetry compares it with the link's maxAttempts.
      val attempt = attempts.attempt
      // Wait, bounded, for a previous ACL to the peer to come down, then dial.
      awaitPreviousAcl(context, device)
      // If a previous close of this peer is still in flight, wait for it.
      if (GattClientTeardown.pendingCloses.pending(device.address)) {
        // The outcome is only logged; the dial goes ahead even if the close did not finish within
        // 2.5 s.
        val closed =
          GattClientTeardown.pendingCloses.await(
            device.address,
            2_500L,
          )
        Log.i(
          "BluetoothVideo",
          "BENCHMARK gatt_previous_close_wait: peer=..." + peer +
            " | attempt=" + attempt +
            " | closed=" + closed,
        )
      }
      // Advisory: warnings about this peer are logged once per attempt.
      GattResourceRegistry.shared.dialWarnings(device.address).takeIf {
        it.isNotEmpty()
      }?.let { warnings ->
        Log.i(
          "BluetoothVideo",
          "BENCHMARK gatt_dial_check: peer=..." + peer +
            " | warnings=" + warnings.joinToString(",") +
            " | sdk=" + Build.VERSION.SDK_INT,
        )
      }
      // Elapsed time, the attempt timeout and the failure decision are all measured from this
      // instant.
      val attemptStartedMs = SystemClock.elapsedRealtime()
      try {
        // ConnectAttempts computes the hard timeout for this attempt and the optional soft
        // connect-phase threshold.
        val connection =
          openOnce(
            context, device, phyPreference, connectionPriority, onStatus, acknowledgedWrites, onWriteTiming, deferConnectionPriority, deferPhy, onPhyMove,
            attemptTimeoutMs = attempts.attemptTimeoutMs(attemptStartedMs),
            connectPhaseMs = attempts.connectPhaseMs(),
            phySplit = phySplit,
          )
        // A success clears the pool policy and the client backoff before the connection is
        // returned.
        attempts.successLines(attemptStartedMs, SystemClock.elapsedRealtime())
          .forEach { Log.i("BluetoothVideo", it) }
        PoolExhaustionPolicy.shared.onConnectSuccess()
        GattPoolBackoff.recordSuccess(PoolSource.CLIENT)
        return connection
      } catch (error: IOException) {
        // A failure past the connect callback proves the peer answered this call.
        if (error is LinkReachedSetupFailure) linkReached = true
        val elapsed = SystemClock.elapsedRealtime() - attemptStartedMs
        // Label the failure; the label is also handed to the retry decision.
        val failureClass = attempts.classify(error.message, elapsed)
        failureClass?.let { cls ->
          Log.i(
            "BluetoothVideo",
            "BENCHMARK gatt_connect_failure_class: peer=..." + peer +
              " | status=" + leSetupStatus(error.message) +
              " | elapsedMs=" + elapsed +
              " | class=" + cls.label +
              " | sdk=" + Build.VERSION.SDK_INT,
          )
        }
        // Both of these hear every IOException failure, before either retry path is chosen.
        GattPoolBackoff.noteConnectFailure(error.message, "gatt-video-client")
        GattNativeClientWedge.onCentralConnectFailure(
          error.message, elapsed, "gatt-video-client")
        // Pool ladder first: a retryable pool refusal gets one bounded retry
        // after closing this app's idle clients.
        if (poolFailureRetry(device, error.message, attempt, onStatus)) {
          attempts.countPoolRetry()
          Thread.sleep(ConnectAttempts.Link.GATT_VIDEO.retryDelayMs)
          continue
        }
        // If the policy throws, status 133 alone is treated as retryable.
        val ladder =
          runCatching { BluetoothTransportPolicy.retryableConnectStatuses() }
            .getOrDefault(setOf(133))
        // Dial logs its lines, shows a notice and sleeps before looping back to the ACL wait;
        // GiveUp logs its lines and throws.
        when (
          val decision = attempts.onFailure(
            error = error,
            failureClass = failureClass,
            attemptStartedMs = attemptStartedMs,
            nowMs = SystemClock.elapsedRealtime(),
            classifiedRetryable =
              isRetryableGattVideoFailure(error.message, ladder),
            linkReached = linkReached,
          )
        ) {
          is ConnectAttempts.Decision.Dial -> {
            decision.lines.forEach { Log.i("BluetoothVideo", it) }
            onStatus(decision.notice)
            Thread.sleep(decision.delayMs)
          }
          is ConnectAttempts.Decision.GiveUp -> {
            decision.lines.forEach { Log.i("BluetoothVideo", it) }
            throw decision.error
          }
        }
      }
    }
  }

  /** When a redial wait applies to the peer, waits for the previous ACL to
   *  come down before dialing; blocking only off the main thread. */
  @SuppressLint("MissingPermission")
  private fun awaitPreviousAcl(context: Context, device: BluetoothDevice) {
    // Returns at once when GattLinkLifetime gives no reason to wait for this peer.
    val reason = GattLinkLifetime.redialWaitReason(device.address) ?: return
    // Null if the lookup throws; the stillUp check is still handed the possibly null manager.
    val manager =
      runCatching {
        context.applicationContext.getSystemService(BluetoothManager::class.java)
      }.getOrNull()
    // On the main looper mayBlock is false, so awaitAclDown is told not to block there.
    GattLinkLifetime.awaitAclDown(
      AclDownWatch.forDevice(context, device),
      mayBlock = Looper.myLooper() != Looper.getMainLooper(),
      stillUp = { GattLinkLifetime.isGattConnected(manager, device.address) },
      reason = reason,
    )
  }

  /** Returns true after closing this app's idle clients when the failed
   *  attempt is a retryable pool refusal and attempts remain. */
  @SuppressLint("MissingPermission")
  private fun poolFailureRetry(
    device: BluetoothDevice,
    message: String?,
    attempt: Int,
    onStatus: (String) -> Unit,
  ): Boolean {
    // The ladder is off when the pool guard throws or returns null.
    if (runCatching { GattLinkPolicy.poolGuard() }.getOrNull() == null) return false
    // A message with no parseable setup status never reaches the registry or the policy.
    val status = leSetupStatus(message) ?: return false
    val registry = GattResourceRegistry.shared
    val policy = PoolExhaustionPolicy.shared
    // A pool verdict is computed only when isRetryableLeSetupStatus accepts the message against
    // POOL_STATUSES and GATT_VIDEO_CONNECTION_FAILURES; otherwise it is NONE.
    val verdict =
      if (
        isRetryableLeSetupStatus(
          message,
          POOL_STATUSES,
          GATT_VIDEO_CONNECTION_FAILURES,
        )
      ) GattResourceRegistry.classifyStatus(status) else PoolVerdict.NONE
    // The policy is told about every failure that gets this far; a non-pool failure is reported
    // with status -1. Idle clients are counted with a 15 s idle threshold.
    val action =
      policy.onConnectFailure(
        status = if (verdict == PoolVerdict.NONE) -1 else status,
        peer = device.address,
        peerInRange = true,
        ownIdleClients = registry.idleClosable(15_000L),
      )
    // The registry line is logged only for a pool verdict.
    if (verdict != PoolVerdict.NONE)
      Log.i(
        "BluetoothVideo",
        registry.line("pool_failure") +
          " | verdict=" + verdict.label + " | status=" + status +
          " | action=" + action,
      )
    // The restart guidance is logged whenever the policy says it is due, whether or not a retry
    // follows.
    if (policy.restartGuidanceDue())
      Log.i(
        "BluetoothVideo",
        "BENCHMARK gatt_restart_guidance: " +
          "Bluetooth may be stuck: connections to nearby phones keep failing. Turn Bluetooth off and on, or restart the phone.",
      )
    // Example: with attempt equal to maxAttempts, this returns false even when the action is
    // RETRY_AFTER_CLOSING_IDLE.
    if (
      action != PoolExhaustionPolicy.Action.RETRY_AFTER_CLOSING_IDLE ||
        attempt >= ConnectAttempts.Link.GATT_VIDEO.maxAttempts
    ) return false
    // Uses the same 15 s threshold as the count given to the policy; this may close none.
    val closed = registry.closeIdle(15_000L)
    Log.i("BluetoothVideo",
      "GATT pool exhausted: closed $closed idle client(s) of this app before one retry")
    if (closed > 0)
      onStatus("GATT video: ${verdict.label}; retrying once after closing idle clients")
    // A retry happens only when at least one idle client was closed; with zero closed, the normal
    // decision path runs.
    return closed > 0
  }

  /** Treats a wedged client as a link change: requires the ACL to drop
   *  before any reconnect, then disconnects the client. */
  internal fun onClientWedged(gatt: BluetoothGatt, reason: String) {
    // The address may be null; it is still passed to requireAclDrop, and the log shows "?".
    val address = gatt.device?.address
    // The ACL-drop requirement is recorded before disconnect is issued.
    GattLinkLifetime.requireAclDrop(address, "wedged-client")
    val peer = address?.takeLast(5) ?: "?"
    Log.i("BluetoothVideo", "BENCHMARK gatt_client_wedged: peer=..." + peer +
      " | $reason | sdk=${Build.VERSION.SDK_INT}" +
      " | action=end_link_then_wait_for_acl_drop_before_reconnect")
    // Only disconnects; an exception from the call is swallowed, and the client is not closed
    // here.
    runCatching { gatt.disconnect() }
  }

  /**
   * Runs a single dial. Every atomic below is shared with the callback, and launch and cancel run
   * on the calling thread inside awaitGattSetup.
   */
  private fun openOnce(
    context: Context,
    device: BluetoothDevice,
    phyPreference: BlePhyPreference,
    connectionPriority: BleConnectionPriority,
    onStatus: (String) -> Unit,
    acknowledgedWrites: Boolean,
    onWriteTiming: ((String) -> Unit)?,
    deferConnectionPriority: Boolean = false,
    deferPhy: Boolean = false,
    onPhyMove: () -> Unit = {},
    attemptTimeoutMs: Long = ConnectAttempts.Link.GATT_VIDEO.attemptTimeoutMs,
    connectPhaseMs: Long? = null, // soft connect-phase threshold
    phySplit: GattPhySplit? = null,
  ): GattVideoConnection {
    // Written only by finish, which the complete flag lets run its writes at most once.
    val result = AtomicReference<GattVideoConnection?>()
    val error = AtomicReference<String?>()
    val complete = AtomicBoolean(false)
    // Set by cancel; once it is set, finish and discoverServicesOnce do nothing.
    val cancelled = AtomicBoolean(false)
    // Read both by the soft connect-phase check and by connectAttempted, which decides whether a
    // failure counts as reaching the peer.
    val connectionSetupStarted = AtomicBoolean(false)
    val serviceDiscoveryStarted = AtomicBoolean(false)
    val serviceConfigured = AtomicBoolean(false)
    val cacheRefreshAttempted = AtomicBoolean(false)
    // Deferring the connection priority and setup logging are debug-only.
    val deferPriority = BuildConfig.DEBUG && deferConnectionPriority
    val deferredPriorityRequested = if (deferPriority) AtomicBoolean(false) else null
    // In release builds these are 0, empty or null; a null setupStage makes logSetup return at
    // once.
    val setupStartedNs = if (BuildConfig.DEBUG) System.nanoTime() else 0L
    val setupAttemptId = if (BuildConfig.DEBUG) UUID.randomUUID().toString() else ""
    val setupStage = if (BuildConfig.DEBUG) AtomicReference("created") else null
    val setupLogCount = if (BuildConfig.DEBUG) AtomicInteger() else null
    // Released exactly once by finish; launch waits on it in 250 ms slices.
    val latch = CountDownLatch(1)
    // Zero means no MTU request has been recorded yet, and the stall check below stays idle until
    // it is nonzero.
    val mtuRequestedAtNs = AtomicLong(0L)
    val mtuWait = GattMtuWait(DebugTunables.gattMtuProbe)
    val teardown = GattTeardownSignal()
    // Silence witness: observes the link, never acts on its own.
    val silence = LinkSilence()
    // -1 means no such status has been seen.
    val lastNonSuccessStatus = AtomicInteger(-1)
    val disconnectStatus = AtomicInteger(-1)
    val recovery = GattChunkRecovery.forLink("client")
    val input =
      GattBytePipe(
        recovery = recovery,
        onFailure = { failure -> onStatus("GATT video input $failure") },
      )
    // Starts at 23, the default ATT MTU of Bluetooth LE.
    val mtu = Ref.IntRef().also { it.element = 23 }
    val phySummary = Ref.ObjectRef<String>().also { it.element = "PHY pending" }
    val gatt = Ref.ObjectRef<BluetoothGatt>()
    val output = Ref.ObjectRef<GattClientOutputStream?>()
    val adaptivePhyRef = AtomicReference<AdaptivePhyLink?>()
    // The split PHY request applies only when the PHY is not deferred and the
    // requested TX and RX masks differ.
    val startSplit =
      phySplit?.takeIf {
        !deferPhy &&
          phyRequestMasks(phyPreference, it).let { m ->
            m.txMask != m.rxMask
          }
      }
    // One LlProcedureGate serializes the link-layer procedures of this link.
    val gate = newLinkGate("gatt-video", LeLinkRole.CENTRAL, device.address)
    // Null until a live client is stored; while it is null, the keeper's sendRequest returns
    // false.
    val activeGattRef = AtomicReference<BluetoothGatt?>()
    val linkDiag = LeLinkDiagnostics.create("gatt-video", device.address)
    linkDiag.requestedPhy = phyPreference.label
    // Delayed actions are posted to the main looper.
    val priorityHold =
      PhyAfterPriority(
        link = "gatt-video",
        schedule = { delayMs, action ->
          Handler(Looper.getMainLooper()).postDelayed({ action() }, delayMs)
        },
        nowMs = GattVideoClientPhyHoldClock,
        log = { line -> Log.i("BluetoothVideo", line) },
      )
    // The active check stops the keeper from resending once setup is cancelled or the teardown
    // signal reports a disconnect.
    val priorityKeeper =
      LeConnectionPriorityKeeper(
        link = "gatt-video",
        sendRequest = { priority ->
          activeGattRef.get()?.requestConnectionPriority(priority.requestValue) ?: false
        },
        schedule = { delayMs, action ->
          Handler(Looper.getMainLooper()).postDelayed({ action() }, delayMs)
        },
        active = { !cancelled.get() && !teardown.disconnected },
        log = { line -> Log.i("BluetoothVideo", line) },
        gate = gate,
        phyHold = priorityHold,
      )

    // The arguments are positional, so their order must match GattOpenOnceCallback's constructor
    // exactly.
    val callback = GattOpenOnceCallback(teardown, disconnectStatus, gate, lastNonSuccessStatus, cancelled, input, output, complete, connectionSetupStarted, activeGattRef, deferPriority, connectionPriority, priorityKeeper, linkDiag, onStatus, silence, setupStage, setupLogCount, setupAttemptId, setupStartedNs, result, error, latch, mtuRequestedAtNs, mtuWait, device, serviceDiscoveryStarted, mtu, phySummary, adaptivePhyRef, onPhyMove, startSplit, serviceConfigured, cacheRefreshAttempted, acknowledgedWrites, onWriteTiming, recovery, deferredPriorityRequested, deferPhy, phyPreference, priorityHold)

    // launch returns true only if the latch was released or finish was invoked here; false means
    // timeout or the soft threshold.
    return awaitGattSetup(
      launch = {
        logSetup(
          setupStage,
          complete,
          setupLogCount,
          setupAttemptId,
          setupStartedNs,
          "connect_request",
          "deferPriority=$deferPriority",
        )
        EncoderBenchGuard.check("GattVideoTransport.connectGatt")
        val createdGatt =
          GattConnectCompat.connect(
            device,
            context,
            callback,
            BluetoothDevice.TRANSPORT_LE,
            "gatt-video",
          )
        if (createdGatt == null) {
          logSetup(
            setupStage,
            complete,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            "connect_return",
            "created=false",
          )
          // Thrown inside launch: awaitGattSetup cancels the attempt and rethrows this IOException
          // unchanged.
          throw IOException("Could not start GATT video connection")
        }
        gatt.element = createdGatt
        logSetup(
          setupStage,
          complete,
          setupLogCount,
          setupAttemptId,
          setupStartedNs,
          "connect_return",
          "created=true",
        )
        val connectStartedNs = System.nanoTime()
        val deadlineNs = connectStartedNs + TimeUnit.MILLISECONDS.toNanos(attemptTimeoutMs)
        var completed = false
        // Soft threshold: if setup has not started within connectPhaseMs, stop
        // waiting on this dial without cancelling it.
        while (!completed && System.nanoTime() < deadlineNs) {
          // Example: with connectPhaseMs 8000 and no setup start after 8 s, the loop breaks with
          // completed false, so the attempt is cancelled and reported as a timeout without the
          // reached-peer mark.
          if (
            connectPhaseMs != null &&
              !connectionSetupStarted.get() &&
              System.nanoTime() - connectStartedNs >= TimeUnit.MILLISECONDS.toNanos(connectPhaseMs)
          ) {
            logSetup(
              setupStage,
              complete,
              setupLogCount,
              setupAttemptId,
              setupStartedNs,
              "connect_phase_timeout",
              "phaseMs=$connectPhaseMs",
            )
            break
          }
          // Each wait lasts at most 250 ms, so the deadline, silence and MTU checks run about four
          // times a second.
          completed = latch.await(250, TimeUnit.MILLISECONDS)
          if (!completed) {
            // Silence is checked only on polls where the latch was not released.
            silence.check()?.let { verdict ->
              val fingerprint =
                runCatching { LinkSilence.fingerprint(DeviceTraits.current()) }
                  .getOrDefault("fingerprint=unavailable")
              val peer = device.address.takeLast(5)
              // Last non-success status the link saw (-1 = none).
              val last = lastNonSuccessStatus.get()
              Log.i(
                "BluetoothVideo",
                LinkSilence.logLine(
                  verdict = verdict,
                  link = "gatt-video",
                  peerTail = peer,
                  status = last.takeIf { it >= 0 },
                  fingerprint = fingerprint,
                  sdk = Build.VERSION.SDK_INT,
                ),
              )
              logSetup(
                setupStage,
                complete,
                setupLogCount,
                setupAttemptId,
                setupStartedNs,
                "link_silence",
                verdict.describe(),
              )
              // Flag-gated: a full remote GATT table fails the attempt at once.
              if (verdict.kind == LinkSilence.Kind.REMOTE_GATT_FULL &&
                  GattSwitches.remoteFullFailFast) {
                // Stores the failure and releases the latch, unless setup was cancelled or already
                // finished.
                finish(
                  cancelled, complete, result, error, latch,
                  setupStage, setupLogCount, setupAttemptId, setupStartedNs,
                  failure = "GATT video remote GATT full (no ATT answer)",
                )
                // Set even when finish was a no-op, so the loop ends and awaitGattSetup reads
                // whatever result or error is stored.
                completed = true
              }
            }
          }
          // The stall check runs only after an MTU request time has been recorded.
          val mtuRequested = mtuRequestedAtNs.get()
          if (!completed && mtuRequested != 0L) {
            // Both times come from nanoTime, the same clock used for onProbeSent below.
            val nowMs = System.nanoTime() / 1_000_000L
            val waitedMs = (System.nanoTime() - mtuRequested) / 1_000_000L
            // Any verdict other than WAIT or SEND_PROBE is treated as a stalled MTU exchange and
            // fails the attempt.
            when (val decision = mtuWait.poll(nowMs)) {
              GattMtuWait.Verdict.WAIT -> Unit
              GattMtuWait.Verdict.SEND_PROBE -> {
                // With no active client, the probe is marked unavailable instead of sent.
                activeGattRef.get()?.let { live ->
                  logSetup(
                    setupStage,
                    complete,
                    setupLogCount,
                    setupAttemptId,
                    setupStartedNs,
                    "mtu_probe_request",
                    "waitedMs=$waitedMs",
                  )
                  // The probe is recorded as sent before readPhy is tried.
                  mtuWait.onProbeSent(nowMs)
                  // A readPhy call probes whether the stack is still alive.
                  val probeAccepted = runCatching { live.readPhy() }.isSuccess
                  if (!probeAccepted) mtuWait.onProbeUnavailable()
                } ?: mtuWait.onProbeUnavailable()
              }
              else -> {
                logSetup(
                  setupStage,
                  complete,
                  setupLogCount,
                  setupAttemptId,
                  setupStartedNs,
                  "mtu_timeout",
                  "waitedMs=" + waitedMs +
                    " reason=$decision platformAlive=${mtuWait.platformAlive}" +
                    " probeSent=${mtuWait.probeSent}",
                )
                finish(
                  cancelled,
                  complete,
                  result,
                  error,
                  latch,
                  setupStage,
                  setupLogCount,
                  setupAttemptId,
                  setupStartedNs,
                  failure = "GATT video MTU exchange stalled",
                )
                completed = true
              }
            }
          }
        }
        if (!completed) {
          // Integer division: for example, a 12 500 ms timeout logs deadlineSeconds=12.
          logSetup(
            setupStage,
            complete,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            "await_timeout",
            "deadlineSeconds=${attemptTimeoutMs / 1_000L}",
          )
        }
        completed
      },
      result = GattVideoClientOpenResult(result),
      error = GattVideoClientOpenError(error),
      cancel =
        {
          cancelled.set(true)
          // Marks setup complete so late callbacks are ignored.
          complete.set(true)
          logSetup(
            setupStage,
            complete,
            setupLogCount,
            setupAttemptId,
            setupStartedNs,
            "cancel",
            "connectionPresent=${result.get() != null}",
            terminal = true,
          )
          input.close()
          output.element?.close()
          gatt.element?.let {
            // Input and output are closed first; the client is disconnected and closed only if
            // connect returned one.
            GattClientTeardown.disconnectAndClose(it, teardown, "gatt-video-setup")
          }
        },
      connectAttempted = { connectionSetupStarted.get() },
    )
  }

  /**
   * Runs one setup attempt: [launch] dials and waits, returning whether setup finished in time.
   * A finished setup yields its connection, or fails with its recorded error; an unfinished one is
   * cancelled. A failure after the link came up ([connectAttempted]) is marked as having reached
   * the peer, which the retry rules weigh.
   */
  internal fun awaitGattSetup(
    launch: () -> Boolean,
    result: () -> GattVideoConnection?,
    error: () -> String?,
    cancel: () -> Unit,
    connectAttempted: () -> Boolean,
  ): GattVideoConnection {
    // Any throw from launch cancels the attempt; a non-IOException is wrapped so callers catch
    // only IOException.
    val completed = try {
      launch()
    } catch (failure: Throwable) {
      cancel()
      throw failure as? IOException ?: IOException(failure.message ?: "GATT video setup failed", failure)
    }
    // Finished with no connection stored means finish recorded a failure, so it falls through to
    // the error path.
    if (completed) result()?.let { return it }
    // Cancel sets cancelled, so any finish that arrives later is ignored.
    cancel()
    val failure = IOException(
      if (completed) error() ?: "GATT video setup failed" else "Timed out setting up the GATT video link",
    )
    // Example: a discovery failure after the connect callback throws LinkReachedSetupFailure, and
    // open then sets linkReached.
    throw if (connectAttempted()) LinkReachedSetupFailure(failure) else failure
  }

  /**
   * Returns the link's single AdaptivePhyLink, creating it on first use.
   */
  internal fun adaptivePhy(
    adaptivePhyRef: AtomicReference<AdaptivePhyLink?>,
    connectionPriority: BleConnectionPriority,
    onPhyMove: () -> Unit,
    gate: LlProcedureGate,
    startSplit: GattPhySplit?,
    input: GattBytePipe,
    gatt: BluetoothGatt,
  ): AdaptivePhyLink {
    // Fast path: once the link exists, this returns it without registering again.
    adaptivePhyRef.get()?.let { return it }
    // If two callers race, only one compareAndSet wins and the other caller's instance is dropped.
    adaptivePhyRef.compareAndSet(
      null,
      AdaptivePhyLink(
        link = "gatt",
        address = gatt.device?.address,
        gatt = gatt,
        restorePriority = connectionPriority,
        peerHeard = { input.heardWithin(4_000L) },
        onMovedTo1M = onPhyMove,
        gate = gate,
        peerQuietMs = { input.quietMs() },
        startSplit = startSplit,
      ),
    )
    // Every caller that passes the fast-path check registers, including the one that lost the
    // race.
    LeChildInterval.register(gatt.device?.address, gatt)
    // Non-null here, because either this call or a racing one has set the reference.
    return adaptivePhyRef.get()!!
  }

  /**
   * Closes a client that reports CONNECTED after its setup was cancelled,
   * when the policy enables it and the registry says it needs cleanup.
   */
  internal fun cleanUpStaleConnected(
    teardown: GattTeardownSignal,
    stale: BluetoothGatt,
  ) {
    // Cleanup is off when the policy check throws.
    if (!runCatching { GattLinkPolicy.staleConnectedCleanup() }.getOrDefault(false)) return
    if (!GattResourceRegistry.shared.needsStaleCleanup(stale)) return
    val peer = stale.device?.address?.takeLast(5)
    Log.i("BluetoothVideo",
      "GATT stale CONNECTED after cancel: closing the client | peer=..." + peer)
    // Disconnects and closes through the same teardown path that cancel uses.
    GattClientTeardown.disconnectAndClose(stale, teardown, "gatt-video-stale")
  }

  /**
   * Starts service discovery at most once per attempt, through the link gate.
   */
  internal fun discoverServicesOnce(
    cancelled: AtomicBoolean,
    serviceDiscoveryStarted: AtomicBoolean,
    silence: LinkSilence,
    gate: LlProcedureGate,
    setupStage: AtomicReference<String>?,
    complete: AtomicBoolean,
    setupLogCount: AtomicInteger?,
    setupAttemptId: String,
    setupStartedNs: Long,
    result: AtomicReference<GattVideoConnection?>,
    error: AtomicReference<String?>,
    latch: CountDownLatch,
    activeGatt: BluetoothGatt,
  ) {
    // Nothing happens after a cancel, not even marking discovery as started.
    if (cancelled.get()) return
    // Only the first caller gets past this check, so repeated callbacks cannot queue discovery
    // twice.
    if (serviceDiscoveryStarted.compareAndSet(false, true)) {
      if (GattSwitches.gattRefresh) {
        val refreshed = refreshGattServices(activeGatt)
        Log.i(
          "BluetoothVideo",
          "GATT cache refresh before discovery: sdk=${Build.VERSION.SDK_INT} | refreshed=$refreshed",
        )
      }
      // Silence watching switches to the discovery stage before the request is queued.
      silence.begin(LinkSilence.Stage.DISCOVERY)
      logSetup(
        setupStage,
        complete,
        setupLogCount,
        setupAttemptId,
        setupStartedNs,
        "services_request",
        "cacheRefresh=false",
      )
      // The gate decides whether discovery is queued now; accepted is false when it refuses.
      val queued =
        gate.submit(LlProcedure.SERVICE_DISCOVERY, "gatt_video_discovery") {
          activeGatt.discoverServices()
        }.accepted
      logSetup(
        setupStage,
        complete,
        setupLogCount,
        setupAttemptId,
        setupStartedNs,
        "services_return",
        "cacheRefresh=false queued=$queued",
      )
      // A refused discovery request ends the attempt with a failure at once.
      if (!queued)
        finish(
          cancelled,
          complete,
          result,
          error,
          latch,
          setupStage,
          setupLogCount,
          setupAttemptId,
          setupStartedNs,
          failure = "Could not discover GATT video service",
        )
    }
  }

  /**
   * Writes debug-only setup trace lines and records the current stage.
   */
  internal fun logSetup(
    setupStage: AtomicReference<String>?,
    complete: AtomicBoolean,
    setupLogCount: AtomicInteger?,
    setupAttemptId: String,
    setupStartedNs: Long,
    stage: String,
    details: String = "",
    terminal: Boolean = false,
  ) {
    // A null setupStage means a release build, so nothing is recorded.
    if (setupStage == null) return
    // After completion only terminal entries such as finish and cancel are accepted.
    if (!terminal && complete.get()) return
    // The stage is updated even when the line cap below suppresses the log line.
    val previousStage = setupStage.getAndSet(stage)
    // Non-terminal lines stop after 64 per attempt; terminal lines always log. setupLogCount is
    // non-null whenever setupStage is, because both come from the same debug check.
    if (!terminal && setupLogCount!!.getAndIncrement() >= 64) return
    Log.i(
      "GattVideoSetup",
      "attempt=$setupAttemptId elapsedMs=${(System.nanoTime() - setupStartedNs) / 1_000_000L}" +
        " stage=$stage last=$previousStage $details",
    )
  }

  /**
   * Ends an attempt with either a connection or a failure message; only the first call takes
   * effect.
   */
  internal fun finish(
    cancelled: AtomicBoolean,
    complete: AtomicBoolean,
    result: AtomicReference<GattVideoConnection?>,
    error: AtomicReference<String?>,
    latch: CountDownLatch,
    setupStage: AtomicReference<String>?,
    setupLogCount: AtomicInteger?,
    setupAttemptId: String,
    setupStartedNs: Long,
    connection: GattVideoConnection? = null,
    failure: String? = null,
  ) {
    // A cancelled attempt, or any call after the first, changes nothing.
    if (cancelled.get() || !complete.compareAndSet(false, true)) return
    result.set(connection)
    error.set(failure)
    // The finish line is written before the latch is released.
    logSetup(
      setupStage,
      complete,
      setupLogCount,
      setupAttemptId,
      setupStartedNs,
      "finish",
      "success=${connection != null} failure=${failure ?: "none"}",
      terminal = true,
    )
    // Wakes launch's 250 ms wait, which then returns true to awaitGattSetup.
    latch.countDown()
  }
}
