package com.example.bluetoothtest

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Inbound connectivity probe, only active in debug builds.
 *
 * Role `server` runs an [InboundProbeServer]; role `dial` runs an [InboundProbeDialer].
 * Configured through `DebugTunables`; without a role the probe does nothing.
 */
object InboundProbe {

    private const val TAG = "BluetoothVideo"
    internal const val MTU_REQUEST = 517
    private const val PERMISSION_WAIT_MS = 60_000L

    /** Fixed UUIDs shared by dial and server. */
    val SERVICE_UUID: UUID = UUID.fromString("7f3c0a10-5b1e-4d7a-9c21-0b6e4d1a9f31")
    val WRITE_UUID: UUID = UUID.fromString("7f3c0a10-5b1e-4d7a-9c21-0b6e4d1a9f32")
    val NOTIFY_UUID: UUID = UUID.fromString("7f3c0a10-5b1e-4d7a-9c21-0b6e4d1a9f33")
    /**
     * Standard Client Characteristic Configuration Descriptor, which a client writes to turn on
     * notifications.
     */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private val started = AtomicBoolean(false)

    /** Non-null when a debug build was launched with a valid probe role. */
    fun configFromTunables(): InboundProbeConfig? = if (!BuildConfig.DEBUG) {
        // Release builds never read the tunables.
        null
    } else {
        InboundProbeConfig.parse(
            role = DebugTunables.inboundProbe,
            dials = DebugTunables.inboundProbeDials,
            holdMs = DebugTunables.inboundProbeHoldMs,
            gapMs = DebugTunables.inboundProbeGapMs,
            kbps = DebugTunables.inboundProbeKbps,
        )
    }

    /** Idempotent; a no-op unless launched as a probe. */
    fun startIfRequested(context: Context) {
        val config = configFromTunables() ?: return
        // A second call is a no-op, even from another thread; the flag is never cleared, so a
        // failed run is not retried in this process.
        if (!started.compareAndSet(false, true)) return
        // The application context lets the long-lived thread avoid holding an Activity.
        val appContext = context.applicationContext
        emit(InboundProbeLog.config(config))
        // Runs off the caller's thread because the permission wait can block for a minute; as a
        // daemon thread it won't keep the process alive.
        thread(isDaemon = true, name = "inbound-probe") {
            if (!awaitPermissions(appContext, config.role)) {
                emit(
                    "inbound_probe: role=${config.role.label}" +
                        " | event=blocked | reason=bluetooth permission not granted",
                )
                return@thread
            }
            try {
                when (config.role) {
                    InboundProbeConfig.Role.SERVER -> InboundProbeServer(appContext, ::emit).start()
                    InboundProbeConfig.Role.DIAL -> InboundProbeDialer(appContext, config, ::emit).run()
                }
            } catch (throwable: Throwable) {
                emit(
                    "inbound_probe: role=${config.role.label} | event=error | " +
                        "${throwable.javaClass.simpleName}: ${throwable.message}",
                )
            }
        }
    }

    internal fun emit(line: String) {
        Log.i(TAG, "BENCHMARK $line")
    }

    /**
     * elapsedRealtime is monotonic, so wall-clock changes cannot move the deadline.
     */
    internal fun nowMs(): Long = SystemClock.elapsedRealtime()

    /**
     * From API 31, Bluetooth runtime permissions replace the location requirement.
     */
    private fun required(role: InboundProbeConfig.Role): List<String> = if (Build.VERSION.SDK_INT >= 31) {
        when (role) {
            InboundProbeConfig.Role.SERVER -> listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            )
            // scan + dial out
            InboundProbeConfig.Role.DIAL -> listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
        }
    } else {
        // location permission gates BLE scans before API 31.
        if (role == InboundProbeConfig.Role.DIAL) listOf(Manifest.permission.ACCESS_FINE_LOCATION) else emptyList()
    }

    /** Polls once a second until all required permissions are granted or [PERMISSION_WAIT_MS] has passed. */
    private fun awaitPermissions(context: Context, role: InboundProbeConfig.Role): Boolean {
        val deadline = nowMs() + PERMISSION_WAIT_MS
        while (true) {
            val missing = required(role).filter {
                context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) return true
            // Checked after the grant test, so a grant in the last second still succeeds; the
            // worst case is about 61 seconds.
            if (nowMs() >= deadline) return false
            Thread.sleep(1_000)
        }
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    internal fun adapter(context: Context): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter
}
