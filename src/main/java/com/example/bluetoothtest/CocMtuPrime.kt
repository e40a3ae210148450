package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Probes whether the peer will exchange a large MTU after an LE connect and labels
 * the resulting data length as inferred only:
 *
 *   placement : after_connect (connectGatt -> onConnectionStateChange CONNECTED
 *               -> BluetoothGatt.requestMtu -> onMtuChanged -> close)
 *   proven    : whether the MTU request was made + its status + the effective MTU
 *   inferred  : the data length derived from the effective MTU
 *
 * The pure [execute] engine takes a clock function + GATT callback events so the
 * connect / MTU outcome matrix can be exercised without real Bluetooth.
 */
class CocMtuPrime(
    private val owner: String,
    private val requestedMtu: Int = REQUESTED_MTU,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit,
    private val connectTimeoutMs: Long = CONNECT_TIMEOUT_MS,
    private val mtuTimeoutMs: Long = MTU_TIMEOUT_MS,
) {

    enum class Outcome(val label: String) {
        OK("ok"),
        CONNECT_REFUSED("connect_refused"),
        CONNECT_FAILED("connect_failed"),
        CONNECT_TIMEOUT("connect_timeout"),
        MTU_REFUSED("mtu_request_refused"),
        MTU_FAILED("mtu_failed"),
        MTU_TIMEOUT("mtu_timeout"),
        SKIPPED("skipped"),
    }

    /** Result of one negotiation attempt. [inferredDataLength] is an INFERENCE only. */
    data class Result(
        val outcome: Outcome,
        val requestedMtu: Int,
        val effectiveMtu: Int?,
        val gattStatus: Int?,
        val connectMs: Long,
        val mtuMs: Long,
    ) {
        /** Inference only — the data-length effect itself is never observed. */
        val inferredDataLength: Int?
            get() = effectiveMtu?.let { minOf(MAX_DATA_LENGTH, it + L2CAP_HEADER_BYTES) }
    }

    @Volatile private var connectStatus: Int? = null
    @Volatile private var connectedState: Boolean = false
    @Volatile private var mtu: Int? = null
    @Volatile private var mtuStatus: Int? = null
    /**
     * The latches are single-use, so each instance serves one execute. runOnAcl builds a fresh
     * instance per call.
     */
    private val connected = CountDownLatch(1)
    private val mtuDone = CountDownLatch(1)

    fun onConnectionState(status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == GATT_SUCCESS) {
            connectedState = true
            connectStatus = status
        } else if (connectStatus == null) {
            // Keep only the first failure; a failure reported with a success status is recorded as CONNECT_LOST.
            connectStatus = if (status != GATT_SUCCESS) status else CONNECT_LOST
        }
        // Any state change releases the connect wait, failures included. connectedState alone
        // decides between CONNECT_FAILED and going on to the MTU request.
        connected.countDown()
        // A disconnect also releases the MTU wait, so a link lost mid-exchange ends at once
        // instead of running to mtuTimeoutMs. With no onMtu, mtuStatus stays null and the result
        // is MTU_FAILED.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) mtuDone.countDown()
    }

    fun onMtu(effective: Int, status: Int) {
        mtu = effective
        mtuStatus = status
        mtuDone.countDown()
    }

    /**
     * Drive the negotiation to a bounded terminal state. [startConnect] performs the
     * `connectGatt` (returns false if refused); [requestMtu] forwards `requestMtu`
     * (returns false if refused). Wait points are timed and bounded with
     * [connectTimeoutMs] / [mtuTimeoutMs]. [teardown] runs in `finally` once the
     * connect has been started.
     */
    fun execute(
        startConnect: () -> Boolean,
        requestMtu: (Int) -> Boolean,
        teardown: () -> Unit,
    ): Result {
        val t0 = nowMs()
        var connectMs = 0L
        var t1 = t0
        // An exception from startConnect counts as a refusal. Returning before the try means
        // teardown does not run on this path.
        if (runCatching { startConnect() }.getOrDefault(false).not()) {
            // Nothing was timed here, so connectMs stays 0 and t1 equals t0.
            return finish(Outcome.CONNECT_REFUSED, connectMs, t1)
        }
        return try {
            // An interrupted wait counts as a timeout.
            val gotConnect = runCatching {
                connected.await(connectTimeoutMs, TimeUnit.MILLISECONDS)
            }.getOrDefault(false)
            connectMs = nowMs() - t0
            if (!gotConnect) {
                finish(Outcome.CONNECT_TIMEOUT, connectMs, t1)
            } else if (!connectedState) {
                finish(Outcome.CONNECT_FAILED, connectMs, t1)
            } else {
                // t1 is reset here so mtuMs covers only the MTU request and its wait.
                t1 = nowMs()
                if (runCatching { requestMtu(requestedMtu) }.getOrDefault(false).not()) {
                    finish(Outcome.MTU_REFUSED, connectMs, t1)
                } else {
                    val gotMtu = runCatching {
                        mtuDone.await(mtuTimeoutMs, TimeUnit.MILLISECONDS)
                    }.getOrDefault(false)
                    if (!gotMtu) {
                        finish(Outcome.MTU_TIMEOUT, connectMs, t1)
                    } else {
                        // This is null when the wait was released by a disconnect rather than
                        // onMtu, which lands in MTU_FAILED.
                        val status = mtuStatus
                        if (status == GATT_SUCCESS) finish(Outcome.OK, connectMs, t1)
                        else finish(Outcome.MTU_FAILED, connectMs, t1)
                    }
                }
            }
        } finally {
            // Teardown failures are swallowed so the already built result is still returned.
            runCatching { teardown() }
        }
    }

    private fun finish(outcome: Outcome, connectMs: Long, t1: Long): Result {
        val t2 = nowMs()
        val result = Result(
            outcome = outcome,
            requestedMtu = requestedMtu,
            effectiveMtu = if (mtuStatus == GATT_SUCCESS) mtu else null,
            gattStatus = when (outcome) {
                // MTU outcomes report the MTU callback status. All others, MTU_REFUSED included,
                // report the connect status.
                Outcome.MTU_FAILED, Outcome.MTU_TIMEOUT -> mtuStatus
                else -> connectStatus
            },
            connectMs = connectMs,
            mtuMs = when (outcome) {
                // mtuMs runs from t1, taken after the connect, so it excludes connect time. It is
                // zero where no MTU wait happened.
                Outcome.OK, Outcome.MTU_FAILED, Outcome.MTU_TIMEOUT -> t2 - t1
                else -> 0L
            },
        )
        log(logLine(owner, result))
        return result
    }

    companion object {
        const val REQUESTED_MTU = 517 // Android max
        const val MAX_DATA_LENGTH = 251 // LE link-layer maximum data length
        const val L2CAP_HEADER_BYTES = 4
        const val CONNECT_TIMEOUT_MS = 4_000L
        const val MTU_TIMEOUT_MS = 2_500L
        private const val GATT_SUCCESS = BluetoothGatt.GATT_SUCCESS
        /**
         * This sentinel marks a non-connected state reported with a success status. It keeps
         * connectStatus non-null so later failures do not replace it.
         */
        private const val CONNECT_LOST = -1

        /**
         * Dormant unless the [switchOn] switch is on AND an active policy entry without
         * a component carries [CocMtuExchangeAfterConnect].
         */
        fun enabled(
            switchOn: Boolean = CocSwitches.mtuPrime,
            policy: () -> ResolvedDevicePolicy = CocPolicy::current,
        ): Boolean = switchOn && policy().active.any { it.component == null && it.effects.any { e -> e is CocMtuExchangeAfterConnect } }

        fun logLine(owner: String, result: Result): String =
            "BENCHMARK coc_mtu_prime: owner=$owner | placement=after_connect | " +
                "requestedMtu=${result.requestedMtu} | effectiveMtu=${result.effectiveMtu ?: "none"} | " +
                "outcome=${result.outcome.label} | gattStatus=${result.gattStatus ?: "none"} | " +
                "connectMs=${result.connectMs} | mtuMs=${result.mtuMs} | " +
                "inferredDataLength=${result.inferredDataLength ?: "none"} | dataLengthObservable=false"

        fun skippedLine(owner: String, reason: String): String =
            "BENCHMARK coc_mtu_prime: owner=$owner | placement=after_connect | " +
                "outcome=${Outcome.SKIPPED.label} | reason=$reason"

        /**
         * Bounded real-device entry point: runs the MTU request on a fresh LE GATT
         * client to [device] and ALWAYS tears it down. Returns null (logging a skip)
         * when called on the main thread or on any error.
         */
        fun runOnAcl(context: Context, device: BluetoothDevice, owner: String): Result? {
            // The latch waits could block for up to 4 s connect plus 2.5 s MTU plus 1 s
            // disconnect, so the main thread is refused.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Log.i("BluetoothVideo", skippedLine(owner, "main-thread"))
                return null
            }
            val prime = CocMtuPrime(owner = owner,
                nowMs = { SystemClock.elapsedRealtime() },
                log = { Log.i("BluetoothVideo", it) })
            var gatt: BluetoothGatt? = null
            val disconnected = CountDownLatch(1)
            val callback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                    prime.onConnectionState(status, newState)
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) disconnected.countDown()
                }
                override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = prime.onMtu(mtu, status)
                override fun onConnectionUpdated(g: BluetoothGatt, interval: Int, latency: Int, timeout: Int, status: Int) {}
            }
            // Any exception escaping execute is logged as a skip and yields null.
            return runCatching {
                prime.execute(
                    startConnect = {
                        EncoderBenchGuard.check("CocMtuPrime.connectGatt")
                        gatt = GattConnectCompat.connect(device, context, callback, BluetoothDevice.TRANSPORT_LE, "coc-mtu-prime")
                        gatt != null
                    },
                    requestMtu = { mtu -> gatt?.requestMtu(mtu) == true },
                    teardown = {
                        gatt?.let { g ->
                            runCatching { g.disconnect() }
                            // This waits up to DISCONNECT_WAIT_MS for STATE_DISCONNECTED before
                            // close. A timeout here does not stop close or the registry release.
                            runCatching { disconnected.await(DISCONNECT_WAIT_MS, TimeUnit.MILLISECONDS) }
                            runCatching { g.close() }
                            GattResourceRegistry.shared.releaseObject(g)
                        }
                    },
                )
            }.onFailure { Log.i("BluetoothVideo", skippedLine(owner, "error-${it.javaClass.simpleName}")) }.getOrNull()
        }

        private const val DISCONNECT_WAIT_MS = 1_000L
    }
}
