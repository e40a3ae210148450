/*
 * Runs a one-shot, debug-build-only probe that opens a GATT video connection to a given address on
 * a background daemon thread and logs each stage's outcome as a benchmark line. request turns raw
 * extra strings into a Request, or null, which start then consumes. Progress is fed by the open
 * call's status messages and by start after the open and the write succeed. When open fails,
 * Progress names the failed stage. Once opened, the connection is closed in a finally block
 * whether or not the test write succeeds.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.util.Locale
import kotlin.concurrent.thread

/**
 * An explicit, debug-build-only GATT reach probe.
 *
 * It uses the production video-client open path and reports each stage (connect, MTU, services,
 * subscription, first write) as a benchmark log line. The progress callbacks are a narrow view
 * of that path; the existing client still owns the handle and the subscription setup.
 */
object DebugGattDial {
    const val DATA_SERVICE = "c8d5a105-9f88-4f65-a03d-7f5a2fb921fa"
    const val EXTRA_ADDRESS = "test_gatt_dial_address"
    const val EXTRA_SERVICE = "test_gatt_dial_service"
    const val EXTRA_ADDRESS_TYPE = "test_gatt_dial_address_type"

    /**
     * Matches uppercase hex only, so request uppercases first; "aa:bb:cc:dd:ee:ff" therefore
     * passes as "AA:BB:CC:DD:EE:FF".
     */
    private val MAC = Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}")

    /** Two raw bytes ("W2") written as the probe's first application write. */
    private val TEST_WRITE = byteArrayOf(87, 50)

    enum class Stage(val label: String) {
        CONNECT("connect"),
        MTU("mtu"),
        SERVICES("services"),
        SUBSCRIBE("subscribe"),
        FIRST_WRITE("first_write"),
    }

    data class Request(val address: String, val service: String, val randomAddress: Boolean)

    /**
     * Yields null in non-debug builds or when the address is not six colon-separated octets. A
     * blank or null service falls back to DATA_SERVICE. Any address type other than "public", null
     * included, selects a random address.
     */
    fun request(address: String?, service: String?, addressType: String?, debug: Boolean = BuildConfig.DEBUG): Request? {
        if (!debug) return null
        val mac = address?.trim()?.uppercase(Locale.US)?.takeIf { MAC.matches(it) } ?: return null
        val requestedService = service?.trim()?.lowercase(Locale.US)?.takeIf(String::isNotEmpty) ?: DATA_SERVICE
        return Request(
            address = mac,
            service = requestedService,
            randomAddress = !addressType.equals("public", ignoreCase = true),
        )
    }

    class Progress {
        var mtu: Int? = null
            private set
        var reached: Stage? = null
            private set

        fun onStatus(message: String) {
            // Only MTU status messages advance progress and all others are ignored. For example,
            // "GATT video MTU 247" sets mtu to 247 and reached to MTU.
            Regex("GATT video MTU (\\d+)").find(message)?.let {
                mtu = it.groupValues[1].toInt()
                reached = Stage.MTU
            }
        }

        fun opened() {
            reached = Stage.SUBSCRIBE
        }

        fun wrote() {
            reached = Stage.FIRST_WRITE
        }

        /**
         * Blames the stage after the last one reached. Nothing sets CONNECT or SERVICES, so a
         * failed open reports connect before any MTU message and services after one.
         */
        fun failedStage(): Stage = when (reached) {
            null -> Stage.CONNECT
            Stage.CONNECT -> Stage.MTU
            Stage.MTU -> Stage.SERVICES
            Stage.SERVICES -> Stage.SUBSCRIBE
            Stage.SUBSCRIBE, Stage.FIRST_WRITE -> Stage.FIRST_WRITE
        }

        /**
         * Reports the MTU minus 3, so an MTU of 247 is logged as pdu=244.
         */
        fun pdu(): String = mtu?.let { (it - 3).toString() } ?: "unknown"
    }

    fun line(stage: Stage, result: String, pdu: String, extra: String = ""): String =
        "BENCHMARK debug_gatt_dial: stage=${stage.label} | result=$result | pdu=$pdu${if (extra.isEmpty()) "" else " | $extra"}"

    fun start(context: Context, adapter: BluetoothAdapter?, request: Request) {
        // Repeats the debug gate so a direct call in a release build does nothing.
        if (!BuildConfig.DEBUG) return
        thread(name = "DebugGattDial", isDaemon = true) {
            val progress = Progress()
            fun log(stage: Stage, result: String, extra: String = "") =
                Log.i("BluetoothVideo", line(stage, result, progress.pdu(), extra))
            // Any service other than DATA_SERVICE is refused before the adapter is touched.
            if (request.service != DATA_SERVICE) {
                log(Stage.CONNECT, "unsupported_service", "service=${request.service}")
                return@thread
            }
            if (adapter == null || !adapter.isEnabled) {
                log(Stage.CONNECT, "bluetooth_off")
                return@thread
            }
            // From API 33 the address type can be passed explicitly. Older releases look up the
            // device by address alone.
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                adapter.getRemoteLeDevice(
                    request.address,
                    if (request.randomAddress) BluetoothDevice.ADDRESS_TYPE_RANDOM else BluetoothDevice.ADDRESS_TYPE_PUBLIC,
                )
            } else {
                @Suppress("DEPRECATION")
                adapter.getRemoteDevice(request.address)
            }
            val started = SystemClock.elapsedRealtime()
            val connection = try {
                GattVideoClient.open(context, device, BlePhyPreference.ONE_M_ADAPTIVE, onStatus = progress::onStatus)
            } catch (e: Exception) {
                log(progress.failedStage(), "failed", "error=${e.message ?: e.javaClass.simpleName}")
                return@thread
            }
            progress.opened()
            val elapsed = SystemClock.elapsedRealtime() - started
            // open performs connect, MTU, discovery and subscription together, so these stages are
            // logged only after it returns. MTU shows not_reported when no status message carried
            // it.
            log(Stage.CONNECT, "ok", "ms=$elapsed")
            log(Stage.MTU, if (progress.mtu != null) "ok" else "not_reported")
            log(Stage.SERVICES, "ok")
            log(Stage.SUBSCRIBE, "ok")
            try {
                // The probe write is raw, not a framed video packet.
                connection.outputStream.write(TEST_WRITE)
                connection.outputStream.flush()
                progress.wrote()
                log(Stage.FIRST_WRITE, "ok", "bytes=${TEST_WRITE.size}")
            } catch (e: Exception) {
                log(Stage.FIRST_WRITE, "failed", "error=${e.message ?: e.javaClass.simpleName}")
            } finally {
                // runCatching keeps a close error from escaping the thread, so the closed line is
                // still logged.
                runCatching { connection.close() }
                Log.i("BluetoothVideo", "BENCHMARK debug_gatt_dial: event=closed")
            }
        }
    }
}
