package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import kotlin.concurrent.thread

/**
 * BLE L2CAP CoC client: open the GATT control link ([BleL2capPsmReader]) to read the server's
 * dynamic PSM, then create an **insecure** L2CAP channel socket and connect to it. The GATT
 * control connection is handed to the caller through `onControl`; the data link is the CoC
 * socket.
 */
object BleCocClient {

    /**
     * @param onLinkStatus connection-lifecycle status text for the GATT control handshake
     *   (see [BleL2capPsmReader.open]) and for a failed control reattach.
     * @param phyPreference PHY preference for the GATT control link.
     * @param owner label used in the log lines of this connect.
     * @param connectionPriority connection priority requested on the GATT control link.
     * @param onSocket invoked with the raw [android.bluetooth.BluetoothSocket] **immediately after
     *   [BluetoothDevice.createInsecureL2capChannel] and before the blocking `connect()`**, so the
     *   caller can close it to abort a blocked `connect()`.
     * @param deadline the per-attempt deadline, threaded into [BleL2capPsmReader.open],
     *   [BleL2capPsmReader.attach] and the bounded CoC `connect()`. `null` ⇒ unbounded.
     * @return the connected + verified [android.bluetooth.BluetoothSocket].
     * @throws IOException when the channel cannot be opened or verified.
     */
    @SuppressLint("MissingPermission")
    fun connect(
        context: Context,
        device: BluetoothDevice,
        onLinkStatus: (String) -> Unit,
        phyPreference: BlePhyPreference,
        owner: String,
        connectionPriority: BleConnectionPriority = BleConnectionPriority.HIGH,
        onSocket: (android.bluetooth.BluetoothSocket) -> Unit = {},
        /** Passed to [BleL2capPsmReader.open] as its budget flag. */
        establishBudget: Boolean = false,
        deadline: SetupDeadline? = null,
        /** Receives the GATT control connection as soon as it is open, `null` once it has been
         *  released, and the reattached connection (or `null` if the reattach failed). */
        onControl: (BleL2capControlConnection?) -> Unit,
    ): android.bluetooth.BluetoothSocket {
        // Fresh-ACL isolation; when disabled the control link stays up.
        val freshAcl = BleCocFreshAcl.enabled()
        // 1) GATT control link → dynamic PSM, bounded by the same deadline.
        val control = BleL2capPsmReader.open(context, device, onLinkStatus, phyPreference, connectionPriority, establishBudget = establishBudget, deadline = deadline,
            quietLink = PsmReadLinkQuiet.enabled(freshAcl))
        // Hand the open GATT control handle to the caller now, mirroring onSocket.
        onControl(control)
        // The PSM is read now because the fresh-ACL arm closes control before connecting.
        val psm = control.psm
        // Without fresh-ACL the control link is not closed here, so the handle already passed to
        // onControl stays open alongside the CoC socket.
        if (!freshAcl) {
            // With relayEstablishKeep2M, I/O failures are tagged as having reached the link.
            val sock = if (!DebugTunables.relayEstablishKeep2M) connectChannel(device, psm, owner, onSocket, deadline = deadline)
                else try { connectChannel(device, psm, owner, onSocket, deadline = deadline) }
                catch (e: java.io.IOException) { throw carryLinkReached(e, true) }
            // MTU prime is skipped while the control link is alive.
            if (CocSwitches.mtuPrime) Log.i("BluetoothVideo", CocMtuPrime.skippedLine(owner, "control-link-alive"))
            return if (!DebugTunables.relayEstablishKeep2M) verifyEcho(sock, owner)
                else try { verifyEcho(sock, owner) }
                catch (e: java.io.IOException) { throw carryLinkReached(e, true) }
        }
        // ── Fresh-ACL isolation arm ──
        val psmRead = control
        // 1b: relinquish the control link so the ACL socket is the only link. (onControl(null)
        //     clears the caller's handle.)
        val aclWatch = AclDownWatch.forDevice(context, device)
        // The wait for the ACL to drop is skipped on the main looper.
        BleCocFreshAcl.releaseControlAndAwaitAclDown(
            watch = aclWatch,
            closeControl = { psmRead.close(); onControl(null) },
            nowNs = { System.nanoTime() },
            log = { Log.i("BluetoothVideo", it) },
            owner = owner,
            mayBlock = Looper.myLooper() != Looper.getMainLooper(),
        )
        // 2) insecure L2CAP CoC to that PSM, optionally retrying on the same PSM
        //    ([CocPsmReuseRetry]).
        val sock = if (CocSwitches.psmReuseRetry) connectReusingPsm(context, device, psm, owner, onSocket, deadline)
            else connectChannel(device, psm, owner, onSocket, deadline = deadline)
        // Async priming runs only off the main looper. On the main looper the synchronous path
        // below is taken instead.
        if (CocSwitches.primeAsync && Looper.myLooper() != Looper.getMainLooper()) {
            // 2a) ASYNC: register the gate on the socket, then run the MTU prime and the late
            //     control attach on a detached worker.
            primeAndAttachInBackground(context, device, sock, psm, onLinkStatus,
                phyPreference, connectionPriority, owner, deadline, onControl)
            // 2c) echo verify.
            return if (!DebugTunables.relayEstablishKeep2M) verifyEcho(sock, owner)
                else try { verifyEcho(sock, owner) } catch (e: java.io.IOException) { throw carryLinkReached(e, true) }
        }
        // 2b) SYNC: optional MTU prime, then reattach the GATT control link.
        if (CocMtuPrime.enabled()) CocMtuPrime.runOnAcl(context, device, owner)
        // Wrapping the attach in runCatching means a failed reattach never fails the connected
        // socket. onControl receives the new connection, or null on failure.
        runCatching { BleL2capPsmReader.attach(context, device, psm, onLinkStatus, phyPreference, connectionPriority, deadline = deadline) }
            .onFailure { onLinkStatus("BLE CoC connected; GATT control reattach failed: ${it.message}") }
            .also { onControl(it.getOrNull()) }
        // 2c) echo verify.
        return if (!DebugTunables.relayEstablishKeep2M) verifyEcho(sock, owner)
            else try { verifyEcho(sock, owner) } catch (e: java.io.IOException) { throw carryLinkReached(e, true) }
    }

    /**
     * Fresh-ACL decoupled ASYNC MTU prime (see [CocPrimeGate]). [socket] is already connected;
     * from a detached daemon worker run the optional MTU prime, then attach the control link and
     * release the gate on [socket]. Failures of this step are logged and never fail the socket.
     */
    private fun primeAndAttachInBackground(
        context: Context,
        device: BluetoothDevice,
        socket: android.bluetooth.BluetoothSocket,
        psm: Int,
        onLinkStatus: (String) -> Unit,
        phyPreference: BlePhyPreference,
        connectionPriority: BleConnectionPriority,
        owner: String,
        deadline: SetupDeadline?,
        onControl: (BleL2capControlConnection?) -> Unit,
    ) {
        val log: (String) -> Unit = { Log.i("BluetoothVideo", it) }
        val gate = CocPrimeGate(owner, { SystemClock.elapsedRealtime() }, log)
        // Registration happens on the calling thread before the worker starts, so the gate already
        // exists when this function returns and verifyEcho runs.
        CocPrimeGates.register(socket, gate)
        thread(name = "CocPrimeAsync", isDaemon = true) {
            val startedMs = SystemClock.elapsedRealtime()
            var primeOutcome = "not_applicable"
            var primeEndMs = startedMs
            var attached: BleL2capControlConnection? = null
            try {
                if (CocMtuPrime.enabled()) {
                    // A null prime result is recorded as "skipped", which is distinct from
                    // "not_applicable" (prime disabled).
                    primeOutcome = CocMtuPrime.runOnAcl(context, device, owner)?.outcome?.label ?: "skipped"
                }
                primeEndMs = SystemClock.elapsedRealtime()
                val attachResult = runCatching {
                    BleL2capPsmReader.attach(context, device, psm, onLinkStatus, phyPreference, connectionPriority, deadline = deadline)
                }
                // An attach failure is reported as status text and does not throw. control is then
                // null, and onControl(null) follows.
                attachResult.exceptionOrNull()?.let {
                    onLinkStatus("BLE CoC connected; GATT control reattach failed: ${it.message}")
                }
                val control = attachResult.getOrNull()
                attached = control
                // The socket can close while the attach runs. In that case the late control link
                // is closed here instead of being handed to onControl, so no control link is given
                // out for a socket that is already closed.
                if (control != null && !socket.isConnected) {
                    // The socket closed while attaching: close the late control link instead of
                    // handing it out.
                    log("BENCHMARK coc_prime_async: owner=$owner | phase=late_attach_closed | reason=socket_closed")
                    runCatching { control.close() }
                } else {
                    onControl(control)
                }
            } catch (e: Throwable) {
                log("BENCHMARK coc_prime_async: owner=$owner | phase=error | error=${e.javaClass.simpleName}")
            } finally {
                val nowMs = SystemClock.elapsedRealtime()
                // This runs on every path, including a thrown prime or attach, so the gate is
                // always released and unregistered. The durations split at primeEndMs: started
                // 1000, prime end 1300, now 1800 gives 300 ms prime and 500 ms attach. If the
                // prime throws, primeEndMs stays at startedMs, so the prime reads 0 ms and all
                // elapsed time is counted as attach.
                gate.release(primeOutcome, primeEndMs - startedMs, nowMs - primeEndMs, attached != null)
                CocPrimeGates.remove(socket)
            }
        }
    }

    @Throws(IOException::class)
    private fun verifyEcho(
        socket: android.bluetooth.BluetoothSocket,
        owner: String,
    ): android.bluetooth.BluetoothSocket {
        // When echo verification is disabled the socket is returned unverified.
        if (!CocEchoVerify.enabled()) return socket
        val result = CocEchoVerify.initiate(
            socket.inputStream, socket.outputStream, socket, owner, { Log.i("BluetoothVideo", it) }
        )
        if (result.ok) return socket
        // The socket is closed before throwing, so a failed verification never leaves an open
        // socket with the caller.
        runCatching { socket.close() }
        throw CocEchoVerify.failure(result)
    }

    /**
     * Fresh-ACL relinquished-idle retry (see [CocPsmReuseRetry]). Attempt the CoC open; on a
     * failure that [CocPsmReuseRetry] accepts, wait for the ACL to drop and re-open once on the
     * SAME PSM.
     */
    @Throws(IOException::class)
    private fun connectReusingPsm(context: Context, device: BluetoothDevice, psm: Int,
                                  owner: String, onSocket: (android.bluetooth.BluetoothSocket) -> Unit,
                                  deadline: SetupDeadline?): android.bluetooth.BluetoothSocket {
        val aclWatch = AclDownWatch.forDevice(context, device)
        val tStart = SystemClock.elapsedRealtime()
        try {
            val sock = connectChannel(device, psm, owner, onSocket, deadline = deadline)
            // The watch is released on success and on a non-retried failure.
            aclWatch.release()
            return sock
        } catch (t: Throwable) {
            val tFailMs = SystemClock.elapsedRealtime()
            // A retry is allowed only off the main looper, because the ACL-down wait below can
            // block for up to 2000 ms. With no deadline, null is passed as the remaining time.
            val canRetry = Looper.myLooper() != Looper.getMainLooper() &&
                CocPsmReuseRetry.shouldRetry(t, tFailMs - tStart, deadline?.remainingMs(tFailMs))
            if (!canRetry) {
                aclWatch.release()
                throw t
            }
            val log: (String) -> Unit = { Log.i("BluetoothVideo", it) }
            val aclDown = GattLinkLifetime.awaitAclDown(aclWatch, 2000L, log = log, reason = "coc-psm-reuse")
            log(CocPsmReuseRetry.line(owner, tFailMs - tStart, t, aclDown,
                SystemClock.elapsedRealtime() - tFailMs))
            // This second attempt is the only retry, on the same PSM. Its failure propagates to
            // the caller.
            return connectChannel(device, psm, owner, onSocket, deadline = deadline)
        }
    }

    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    private fun connectChannel(
        device: BluetoothDevice,
        psm: Int,
        owner: String,
        onSocket: (android.bluetooth.BluetoothSocket) -> Unit = {},
        precededByGatt: Boolean = true,
        deadline: SetupDeadline? = null,
    ): android.bluetooth.BluetoothSocket {
        // Bench guard ([EncoderBenchGuard]).
        EncoderBenchGuard.check("BleCocClient.connect")
        // Address precondition check under the current CoC policy.
        CocAddressPrecondition.check(CocPolicy.current(), precededByGatt, owner) { Log.i("BluetoothVideo", it) }
        val sock = device.createInsecureL2capChannel(psm)
        // Record the registration before connect().
        CocRegistrations.note("connect", owner)
        // onSocket is called before connect(), so closing the socket from the caller can abort a
        // blocked connect().
        onSocket(sock) // register for abort BEFORE the blocking connect()
        return try {
            // Bounded connect(); with the unified retry config and a deadline, the bound is
            // clipped to the deadline.
            val base = CocConnectBound.currentBoundMs()
            // The bound is clipped to the deadline only when a deadline is given and the unified
            // retry config is on. Otherwise the plain CocConnectBound value is used.
            val ms = if (deadline != null && ConnectRetryConfig.current().unified)
                UnifiedConnectRule.clipMs(base, deadline.endMs, SystemClock.elapsedRealtime()) else base
            CocConnectBound.run(sock, ms, owner, { Log.i("BluetoothVideo", it) }) {
                it.connect()
            }
            sock
        } catch (t: Throwable) {
            // Close the socket, swallowing close() errors — the connect failure is the signal.
            runCatching { sock.close() }
            throw t
        }
    }
}
