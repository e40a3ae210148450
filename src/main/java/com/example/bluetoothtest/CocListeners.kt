package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException

/** Opens app L2CAP CoC listeners, either through a shared per-role server or a dedicated one. */
object CocListeners {

    /** One shared CoC server per role, so a role keeps a single local PSM. */
    private val roles = HashMap<String, SharedCocListener<BluetoothSocket>>()

    /**
     * An explicit override of true or false wins; only null falls back to the device-family
     * policy, so this can be checked without reading the current device.
     */
    internal fun sharedEnabledFor(fingerprint: DeviceTraits, override: Boolean?): Boolean =
        override ?: DeviceFamilyPolicy.leCocServerLeaks(fingerprint)

    /** The debug override wins, otherwise the per-device policy default applies. */
    fun sharedEnabled(): Boolean =
        sharedEnabledFor(DeviceTraits.current(), DebugTunables.sharedCocListener)

    fun listen(adapter: BluetoothAdapter, role: String, owner: String = role): CocListenLease<BluetoothSocket> {
        EncoderBenchGuard.check("CocListenerHub.listen")
        if (sharedEnabled()) {
            // getOrPut under the lock gives concurrent listens for one role the same shared
            // listener; the server factory is passed in, not called here.
            val shared = synchronized(roles) {
                roles.getOrPut(role) {
                    SharedCocListener(
                        role,
                        { PlatformCocServer(role, platformListen(adapter, role)) },
                        { Log.i("BluetoothVideo", it) },
                    )
                }
            }
            // A null from acquire falls through to the dedicated path below instead of failing the
            // listen.
            shared.acquire(owner)?.let { return echoGuarded(it, owner) }
        }
        val server = platformListen(adapter, role)
        CocRegistrations.note("listen", "$owner-dedicated")
        // A failing psm read is recorded as -1, so the budget still counts this listen.
        val psm = runCatching { server.psm }.getOrDefault(-1)
        CocBudget.onListen(psm, CocRegistrations.ledger)
        CocListenerLedger.opened(owner, server)
        return echoGuarded(
            object : CocListenLease<BluetoothSocket> by DedicatedCocListener(server) {
                // Close failures are swallowed so the ledger always gets its closed entry.
                override fun close() {
                    runCatching { server.close() }
                    CocListenerLedger.closed(owner, server)
                }
            },
            owner,
        )
    }

    /** Echo verifier entry point -- see [CocEchoVerify]. Flag-off: identity (no wrap object). */
    private fun echoGuarded(lease: CocListenLease<BluetoothSocket>, owner: String): CocListenLease<BluetoothSocket> =
        if (CocEchoVerify.enabled()) EchoRespondingLease.forSockets(lease, owner) { Log.i("BluetoothVideo", it) }
        else lease

    /**
     * The platform listen. [CallListenInject] can make it hang before the real L2CAP call, and
     * with a positive watchdog deadline it runs under [ListenWatchdog]. Failures other than a
     * stall are kept in [lastListenFailure].
     */
    private fun platformListen(adapter: BluetoothAdapter, role: String): BluetoothServerSocket {
        val open = {
            if (CallListenInject.hangRequested(role)) CallListenInject.hangForever()
            adapter.listenUsingInsecureL2capChannel()
        }
        return try {
            val watchdogMs = CocAvailabilitySwitches.listenWatchdogMs
            // A zero or negative deadline disables the watchdog and opens directly.
            if (watchdogMs <= 0L) open() else watchdogListen(role, watchdogMs, open)
        } catch (e: IOException) {
            // Stalls are left out because the watchdog path already logs them and notes them with
            // the availability tracker.
            if (e !is ListenStalledException) lastListenFailure = e
            throw e
        }
    }

    /**
     * Runs [open] under a [ListenWatchdog]. A stall surfaces here as [ListenStalledException];
     * a socket that arrives after the deadline is closed and logged as `state=late_socket_closed`.
     */
    private fun watchdogListen(
        role: String,
        deadlineMs: Long,
        open: () -> BluetoothServerSocket,
    ): BluetoothServerSocket {
        // A socket that arrives after the deadline is closed, since the caller has already been
        // given the stall.
        val watchdog = ListenWatchdog(
            deadlineMs,
            { late: BluetoothServerSocket -> late.close() },
            { lateMs: Long ->
                Log.i(
                    "BluetoothVideo",
                    "BENCHMARK call_availability: state=late_socket_closed | stage=coc_listen | role=$role " +
                        "| lateMs=$lateMs",
                )
            },
        )
        return try {
            watchdog.run(role, open)
        } catch (e: ListenStalledException) {
            Log.w(
                "BluetoothVideo",
                (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                    "call_availability: state=failed | stage=coc_listen | reason=stalled | role=$role " +
                    "| waitedMs=${e.waitedMs} | deadlineMs=$deadlineMs",
            )
            CallsAvailabilityTracker.noteListenStalled(role)
            throw e
        }
    }

    @Volatile
    var lastListenFailure: Throwable? = null
        private set

    /** Resets every shared role listener; dedicated listeners are not tracked here. */
    fun resetAll(reason: String) { synchronized(roles) { roles.values.toList() }.forEach { it.reset(reason) } }

    /** The shared path's server: one [BluetoothServerSocket] with its registration and ledger entry. */
    private class PlatformCocServer(
        private val role: String,
        private val server: BluetoothServerSocket,
    ) : CocServerHandle<BluetoothSocket> {

        /**
         * Each server the shared factory builds is registered, budgeted and added to the ledger
         * once, on construction.
         */
        init {
            CocRegistrations.note("listen", "$role-shared")
            val psm = runCatching { server.psm }.getOrDefault(-1)
            CocBudget.onListen(psm, CocRegistrations.ledger)
            CocListenerLedger.opened("$role-shared", server)
        }

        override val psm: Int = server.psm

        override fun accept(): BluetoothSocket = server.accept()

        override fun close() {
            runCatching { server.close() }
            CocListenerLedger.closed("$role-shared", server)
        }
    }
}
