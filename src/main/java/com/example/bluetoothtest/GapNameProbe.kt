/*
 * Runs a one-shot Bluetooth LE survey in debug builds. maybeStart turns an intent extra into an
 * option, checks preconditions in a fixed order and calls start, which may defer itself behind a
 * shared scan gate and then scans for a fixed window, collecting distinct peers. When the window
 * closes, probeNext walks those peers one at a time, and probe connects over GATT, reads Device
 * Name and then Database Hash, optionally requests a bond, and logs each result. All timers run on
 * one main-looper handler, and the running flag stays set from start, or its deferral, until the
 * last target finishes, so a second trigger in between is skipped.
 */
package com.example.bluetoothtest

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Debug probe: scans for peers advertising [BleL2capControlProtocol.SERVICE_UUID], connects to up to
 * [MAX_TARGETS] of them one at a time over GATT and logs what their GAP `Device Name` and GATT
 * `Database Hash` reads return. With the `pair` option it also requests a bond after the reads and
 * logs the bond state changes.
 *
 * Triggered by the [EXTRA] intent extra; armed ONLY behind [BuildConfig.DEBUG].
 */
object GapNameProbe {
    private const val TAG = "BluetoothVideo"
    const val EXTRA = "test_gap_name_probe"

    /**
     * Length of the scan window; results arriving after it are never probed, because the target
     * list is copied when the window closes.
     */
    private const val SCAN_MS = 12_000L
    /**
     * Upper bound per target. With four targets, the worst case is 12 s of scanning plus 4 × (20 s
     * + 1.5 s pause), about 98 s in total.
     */
    private const val TARGET_TIMEOUT_MS = 20_000L
    /**
     * Time the bond receiver stays registered after createBond. Because it is shorter than the
     * per-target timeout, it normally ends a bonding probe first.
     */
    private const val BOND_WAIT_MS = 10_000L
    /**
     * The scan callback stops adding addresses once this many distinct ones are held.
     */
    private const val MAX_TARGETS = 4
    /**
     * Key under which the active scan's stop action is registered and later unregistered.
     */
    private const val SCAN_REGISTRY_NAME = "gap-name-probe"

    /**
     * `null` = inactive. Accepts `""`, `"0"`, `"no"`, `"off"` and `"false"` as off, `"pair"` for the
     * bonding variant, and anything else as the read-only variant; `true` means read-only.
     */
    fun optionFrom(value: Any?): String? = when (value) {
        // Example: " Pair " trims and lowercases to "pair". Non-text values such as the Int 0 fall
        // through to the last branch and give "read".
        null -> null
        is Boolean -> if (value) "read" else null
        is CharSequence -> when (value.toString().trim().lowercase()) {
            "", "0", "no", "off", "false" -> null
            "pair" -> "pair"
            else -> "read"
        }
        else -> "read"
    }

    /** Debug-build only: on a release build the intent extra is ignored entirely. */
    fun skipReason(
        debugBuild: Boolean,
        running: Boolean,
        adapterPresent: Boolean,
        bluetoothOn: Boolean,
        permissionGranted: Boolean,
        scannerPresent: Boolean,
    ): String? = when {
        // The first failing check wins, so a release build with Bluetooth off reports
        // not_a_debug_build, never bluetooth_off.
        !debugBuild -> "not_a_debug_build"
        running -> "already_running"
        !adapterPresent -> "no_bluetooth_adapter"
        !bluetoothOn -> "bluetooth_off"
        !permissionGranted -> "permission_missing"
        !scannerPresent -> "no_le_scanner"
        else -> null
    }

    fun permissionGranted(context: Context): Boolean {
        // On API 31 and up both runtime permissions must be granted. Below that, fine location
        // alone decides.
        val permissions = if (Build.VERSION.SDK_INT >= 31) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * True from a started or deferred start until probeNext runs out of targets. It is read by
     * maybeStart and start to refuse overlapping runs.
     */
    @Volatile
    private var running = false

    /**
     * Remembers only the most recent skip reason, so off, off, missing, off logs three lines: off,
     * missing, off.
     */
    @Volatile
    private var lastSkipReason: String? = null

    /**
     * Main-looper handler shared by the deferral, the scan window, the per-target timeouts and the
     * pauses between targets. The per-target timers are tagged with the device address as token.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun maybeStart(
        context: Context,
        adapter: BluetoothAdapter?,
        extras: Bundle?,
        source: String,
    ): Boolean {
        // An absent or "off" extra returns false without logging anything.
        val option = optionFrom(extras?.get(EXTRA)) ?: return false
        // The scanner is fetched only when its preconditions hold, so scannerPresent is checked
        // only after the earlier reasons pass.
        val scanner = if (adapter != null && adapter.isEnabled && permissionGranted(context)) {
            adapter.bluetoothLeScanner
        } else {
            null
        }
        val reason = skipReason(
            debugBuild = BuildConfig.DEBUG,
            running = running,
            adapterPresent = adapter != null,
            bluetoothOn = adapter?.isEnabled == true,
            permissionGranted = permissionGranted(context),
            scannerPresent = scanner != null,
        )
        if (reason != null) {
            // Log each distinct reason once so a repeated one does not flood logcat.
            if (reason != lastSkipReason) {
                // Updated only when a skip is logged. A successful start leaves it unchanged, so
                // the same reason repeated after a run is still suppressed.
                lastSkipReason = reason
                Log.i(TAG, "BENCHMARK gap_name_probe: event=skipped | reason=$reason | source=$source | sdk=${Build.VERSION.SDK_INT}")
            }
            return false
        }
        Log.i(TAG, "BENCHMARK gap_name_probe: event=requested | option=$option | source=$source | sdk=${Build.VERSION.SDK_INT}")
        start(context, adapter, option)
        return true
    }

    @SuppressLint("MissingPermission")
    fun start(context: Context, adapter: BluetoothAdapter?, option: String) {
        // The guards are repeated because start is public and is also re-entered from the deferral
        // below.
        if (!BuildConfig.DEBUG || adapter == null || running) return
        val scanner = adapter.bluetoothLeScanner ?: return
        if (!ScanSwitches.probeUngated) {
            // A budget lookup that throws is passed as null. A positive result is the wait before
            // the scan may begin.
            val waitMs = ScanStartGate.shared.reserve(
                runCatching { BluetoothTransportPolicy.scanBudget() }.getOrNull(),
            )
            if (waitMs > 0) {
                // Kept true during the wait so triggers in the meantime are skipped as
                // already_running.
                running = true
                Log.i(TAG, "BENCHMARK gap_name_probe: event=deferred | reason=scan_quota | waitMs=$waitMs")
                // The flag is cleared just before retrying so the retry's running check passes.
                // The retry may reserve and defer again.
                handler.postDelayed({
                    running = false
                    start(context, adapter, option)
                }, waitMs)
                return
            }
        }
        // From here the flag stays true until probeNext finds no targets left.
        running = true
        val appContext = context.applicationContext
        val bond = option.equals("pair", ignoreCase = true)
        // Keyed by address, so a device seen repeatedly is probed once, and insertion order fixes
        // the probe order.
        val targets = LinkedHashMap<String, Pair<BluetoothDevice, String>>()

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val address = result.device.address
                // Callbacks for an address already held, or after the cap is reached, are ignored,
                // so the first log line per device is the only one.
                if (targets.size >= MAX_TARGETS || address in targets) return
                // Log only the announcement's version and kind, not its raw bytes.
                val payload = result.scanRecord?.getManufacturerSpecificData(0xFFFF)
                // A missing payload makes requireNotNull throw, which lands in the same null path
                // as a decode failure.
                val announcement = runCatching {
                    DiscoveryAnnouncementCodec.decode(requireNotNull(payload), true)
                }.getOrNull()
                val protocol = if (announcement == null) {
                    "version=? | kind=?"
                } else {
                    "version=${announcement.version} | kind=${kindOf(announcement)}"
                }
                targets[address] = result.device to protocol
                Log.i(TAG, "BENCHMARK gap_name_probe: event=target | address=$address | $protocol")
            }
        }
        EncoderBenchGuard.check("GapNameProbe.scan")
        // Only advertisers of the service UUID reach the callback. Low-latency mode favours
        // finding peers within the short window.
        scanner.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(BleL2capControlProtocol.SERVICE_UUID)).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            callback,
        )
        // The registered stop action swallows exceptions, like the timed stop below.
        ScanRegistry.register(
            SCAN_REGISTRY_NAME,
            { runCatching { scanner.stopScan(callback) } },
            {},
            false,
            false,
        )

        // Stops the scan, removes the registry entry, then hands a snapshot of the targets to
        // probeNext. An empty snapshot ends the run at once.
        handler.postDelayed({
            runCatching { scanner.stopScan(callback) }
            ScanRegistry.unregister(SCAN_REGISTRY_NAME)
            probeNext(appContext, targets.values.toMutableList(), bond)
        }, SCAN_MS)
    }

    /** Classifies a decoded announcement for the log. */
    internal fun kindOf(announcement: DiscoveryAnnouncement): String = when {
        // Checks run in order, so an announcement matching both predicates is logged as
        // stream_offer. Anything matching neither counts as viewer_request.
        isStreamOffer(announcement) -> "stream_offer"
        isPrivateCallOffer(announcement) -> "call_offer"
        else -> "viewer_request"
    }

    // Probe the targets one after another.
    private fun probeNext(
        context: Context,
        remaining: MutableList<Pair<BluetoothDevice, String>>,
        bond: Boolean,
    ) {
        // Consumes the list from the front. The next probe begins only when the previous probe's
        // done callback fires.
        val next = remaining.removeFirstOrNull()
        if (next == null) {
            running = false
            Log.i(TAG, "BENCHMARK gap_name_probe: event=done")
            return
        }
        // Recursion goes through the handler, not the stack, because finish posts done after a
        // pause.
        probe(context, next.first, bond) { probeNext(context, remaining, bond) }
    }

    @SuppressLint("MissingPermission")
    private fun probe(context: Context, device: BluetoothDevice, bond: Boolean, done: () -> Unit) {
        // Per-probe state captured by the local functions and the GATT callback below.
        val address = device.address
        var finished = false
        var gatt: BluetoothGatt? = null
        var bondReceiver: BroadcastReceiver? = null

        fun finish(reason: String) {
            // finish can be reached from a timeout, the bond wait, a disconnect or the reads. The
            // flag makes only the first call count.
            if (finished) return
            finished = true
            // Cancels both this target's timeout and its bond-wait timer, which share the address
            // token. The untagged done post added below survives this call.
            handler.removeCallbacksAndMessages(address)
            runCatching { bondReceiver?.let(context::unregisterReceiver) }
            // disconnect() alone keeps the client registered; close() releases it.
            runCatching { gatt?.disconnect() }
            runCatching { gatt?.close() }
            gatt?.let(GattResourceRegistry.shared::releaseObject)
            Log.i(TAG, "BENCHMARK gap_name_probe: event=finished | address=$address | reason=$reason")
            // Pause before moving on to the next target.
            handler.postDelayed({ done() }, 1_500L)
        }

        fun readsDone() {
            // Without bonding the probe ends as soon as the reads are over.
            if (!bond) {
                finish("reads_done")
                return
            }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    @Suppress("DEPRECATION")
                    val changed = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // The broadcast reports every device's bond changes, so other addresses are
                    // dropped.
                    if (changed?.address != address) return
                    // A missing extra is logged as -1.
                    val bondState = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE,
                        -1,
                    )
                    Log.i(TAG, "BENCHMARK gap_name_probe: event=bond | address=$address | state=$bondState")
                }
            }
            bondReceiver = receiver
            // The receiver is unregistered in finish, whichever path ends the probe.
            context.registerReceiver(
                receiver,
                IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            )
            // When the gate declines, createBond is not called and requested=false is logged. A
            // throwing call also yields false.
            val requested = if (ClassicConnectProgress.mayCreateBond(address)) {
                runCatching { device.createBond() }.getOrDefault(false)
            } else {
                Log.i(
                    TAG,
                    "BENCHMARK gap_name_probe: event=bond | address=$address | skipped=classic_connect_in_progress",
                )
                false
            }
            Log.i(TAG, "BENCHMARK gap_name_probe: event=bond | address=$address | requested=$requested")
            // Address token, so finish or a reached timeout cancels this timer.
            handler.postAtTime({ finish("bond_wait_over") }, address, SystemClock.uptimeMillis() + BOND_WAIT_MS)
        }

        fun readHashOrFinish(g: BluetoothGatt) {
            // Only one GATT read is outstanding at a time, so the hash read is issued from the
            // name read's result.
            val characteristic = g.getService(GATT_SERVICE)?.getCharacteristic(DATABASE_HASH)
            // A missing characteristic, or a read the stack refuses to queue, skips straight to
            // the bond step.
            if (characteristic == null || !g.readCharacteristic(characteristic)) readsDone()
        }

        fun onRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray?, status: Int) {
            when (characteristic.uuid) {
                DEVICE_NAME -> {
                    // Log the name's length and whether it is the neutral "Phone", not the name itself.
                    val name = value?.let { String(it, Charsets.UTF_8) }
                    Log.i(
                        TAG,
                        "BENCHMARK gap_name_probe: event=name | address=$address" +
                            " | status=$status | readable=${status == BluetoothGatt.GATT_SUCCESS}" +
                            " | length=${value?.size ?: 0} | neutral=${name == "Phone"}",
                    )
                    // Runs whether the name read succeeded or not. Example: a value of "Phone"
                    // logs length=5 and neutral=true. The length counts bytes, not characters.
                    readHashOrFinish(g)
                }
                DATABASE_HASH -> {
                    // Each byte is printed as two lowercase hex digits, so the bytes 0x0A and 0xFF
                    // give "0aff". A null value logs "none".
                    val hex = value?.joinToString("") { "%02x".format(it) } ?: "none"
                    Log.i(TAG, "BENCHMARK gap_name_probe: event=db_hash | address=$address | status=$status | hash=$hex")
                    readsDone()
                }
            }
        }

        val bluetoothGattCallback = object : BluetoothGattCallback() {
            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // On API 33 and up the value-bearing overload below delivers the read, so this one
                // is ignored there to handle each read once.
                if (Build.VERSION.SDK_INT < 33) onRead(g, characteristic, characteristic.value, status)
            }

            override fun onCharacteristicRead(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
                status: Int,
            ) {
                // Delivers the value straight from the callback, without the characteristic's
                // stored value.
                onRead(g, characteristic, value, status)
            }

            // Hidden in the public SDK (an override against the full platform classes); a no-op here.
            override fun onConnectionUpdated(g: BluetoothGatt, interval: Int, latency: Int, timeout: Int, status: Int) = Unit

            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothGatt.STATE_CONNECTED -> {
                        Log.i(TAG, "BENCHMARK gap_name_probe: event=connected | address=$address | status=$status")
                        // Discovery must finish before any characteristic lookup, so reads start
                        // only in onServicesDiscovered.
                        g.discoverServices()
                    }
                    // Any disconnect, including a failed connect, ends the probe with the status
                    // in the reason.
                    BluetoothGatt.STATE_DISCONNECTED -> finish("disconnected_status_$status")
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                // Each UUID is shortened to its first 8 characters, so the GAP service shows as
                // 00001800.
                val services = g.services
                Log.i(
                    TAG,
                    "BENCHMARK gap_name_probe: event=services | address=$address" +
                        " | status=$status | count=${services.size}" +
                        " | uuids=${services.joinToString(",") { it.uuid.toString().take(8) }}",
                )
                val nameCharacteristic = g.getService(GAP_SERVICE)?.getCharacteristic(DEVICE_NAME)
                // A missing or unqueued name read falls through to the hash read, which in turn
                // can fall through to readsDone.
                if (nameCharacteristic == null || !g.readCharacteristic(nameCharacteristic)) readHashOrFinish(g)
            }
        }

        // The timeout is armed before connecting, so even a connect that yields no callbacks ends
        // after 20 s.
        handler.postAtTime({ finish("timeout") }, address, SystemClock.uptimeMillis() + TARGET_TIMEOUT_MS)
        EncoderBenchGuard.check("GapNameProbe.connectGatt")
        // Stored for finish to disconnect and close. Callbacks arriving before this assignment use
        // their own gatt argument.
        gatt = GattConnectCompat.connect(device, context, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE, "gap-name-probe")
    }

    // GATT assigned numbers: the GAP service and its Device Name characteristic.
    internal val GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb")
    internal val DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb")

    // Generic Attribute service (0x1801) and its Database Hash characteristic (0x2B2A).
    private val GATT_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb")
    private val DATABASE_HASH = UUID.fromString("00002b2a-0000-1000-8000-00805f9b34fb")
}
