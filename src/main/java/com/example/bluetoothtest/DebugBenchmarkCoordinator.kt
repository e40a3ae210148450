/*
 * Runs one debug benchmark per instance, configured from intent extras. The benchmark is either an
 * offline encoder benchmark on a worker thread, or a Bluetooth transport experiment: raw socket,
 * GATT, or a two-hop GATT relay. Active scans and benchmarks are kept in mutable fields so that
 * close() can tear down whatever is still running. Every path ends in finishRun, which delivers
 * onFinished at most once, on the UI thread, and only while the coordinator is still open.
 * Benchmark status text passes through probeStatus, which records throughput from FINAL lines
 * before forwarding the text to onStatus.
 */
package com.example.bluetoothtest

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * onStatus is called from several threads, including the offline worker thread and benchmark
 * callbacks, while onFinished is always posted to the UI thread.
 */
internal class DebugBenchmarkCoordinator(
    private val activity: Activity,
    private val onStatus: (String) -> Unit,
    private val onFinished: () -> Unit
) : Closeable {
    /**
     * Set once by close(). The run methods reject a closed coordinator through check, which throws
     * IllegalStateException, and finishRun and the delayed relay scan test it before acting.
     */
    private val closed = AtomicBoolean(false)
    /**
     * One-shot guard that is never reset, so only the first finishRun of an instance can reach
     * onFinished.
     */
    private val finished = AtomicBoolean(false)
    /**
     * The scan currently in progress. Discovery callbacks compare against it by identity, so
     * events from a scan that was already handled, replaced or closed are ignored.
     */
    private var discoveryScan: Closeable? = null
    /**
     * Cleared by the raw benchmark's own finish callback, but only if it still refers to that same
     * benchmark.
     */
    private var rawBenchmark: BluetoothRawBenchmark? = null
    /**
     * Holds either the single GATT benchmark or the upstream half of a relay, so close() reaches
     * both cases.
     */
    private var gattBenchmark: BleGattBenchmark? = null
    /**
     * Only set in central/central relay mode, after the upstream delay has elapsed.
     */
    private var relayUpstreamScan: Closeable? = null
    /**
     * The downstream half of a relay; the upstream half lives in gattBenchmark.
     */
    private var relayDownstream: BleGattBenchmark? = null

    /**
     * Reads every setting from extras with fixed defaults. With no extras at all, it encodes 90
     * frames of reference.yuv at 1280x720, 30 fps, 400 kbps CBR, using av1.
     */
    fun runOffline(intent: Intent) {
        check(!closed.get())
        // Keeps the screen on for the whole offline run; finishRun or close clears the flag again.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The case name serves both as the spec's caseName and as the label in the status text.
        val name = intent.getStringExtra("benchmark_case") ?: "encoder_benchmark"
        val inputName = intent.getStringExtra("benchmark_input") ?: "reference.yuv"
        // The input is read from app-private storage, while results go under the external files
        // directory.
        val inputDirectory = File(activity.filesDir, "benchmark-input")
        // A benchmark_native_threads value of 0 or less becomes null. The vpx max quantizer falls
        // back to NativeVpxTuning.DEFAULT when its extra is absent.
        val spec = EncoderFileBenchmarkSpec(
            caseName = name,
            codec = intent.getStringExtra("benchmark_codec") ?: "av1",
            codecName = intent.getStringExtra("benchmark_codec_name"),
            inputFile = File(inputDirectory, inputName),
            outputDirectory = File(activity.getExternalFilesDir(null), "offline-benchmarks"),
            width = intent.getIntExtra("benchmark_width", 1280),
            height = intent.getIntExtra("benchmark_height", 720),
            fps = intent.getIntExtra("benchmark_fps", 30),
            frames = intent.getIntExtra("offline_frames", 90),
            bitrateKbps = intent.getIntExtra("benchmark_bitrate_kbps", 400),
            complexity = intent.getIntExtra("benchmark_complexity", 0),
            rateMode = intent.getStringExtra("benchmark_rate_mode") ?: "cbr",
            keyFrameIntervalSeconds = intent.getIntExtra("benchmark_keyframe_seconds", 4),
            nativeTuning = NativeAomTuning(
                qualityMode = intent.getBooleanExtra("benchmark_native_quality_mode", false),
                lagFrames = intent.getIntExtra("benchmark_native_lag_frames", 0),
                aqMode = intent.getIntExtra("benchmark_native_aq", 3),
                tuneSsim = intent.getBooleanExtra("benchmark_native_ssim", false),
                noiseSensitivity = intent.getIntExtra("benchmark_native_denoise", 0),
                maxQuantizer = intent.getIntExtra("benchmark_native_max_q", 63),
                rateBufferMs = intent.getIntExtra("benchmark_native_buffer_ms", 1_000),
                enableCdef = intent.getBooleanExtra("benchmark_native_cdef", true),
                maxReferenceFrames = intent.getIntExtra("benchmark_native_refs", 3),
                realtimeToolProfile = intent.getBooleanExtra("benchmark_native_realtime_tools", false)
            ),
            nativeThreads = intent.getIntExtra("benchmark_native_threads", 0).takeIf { it > 0 },
            vpxTuning = NativeVpxTuning(
                errorResilient = intent.getBooleanExtra("benchmark_vpx_error_resilient", true),
                maxQuantizer = intent.getIntExtra(
                    "benchmark_vpx_max_q",
                    NativeVpxTuning.DEFAULT.maxQuantizer
                )
            )
        )
        onStatus("Running offline encoder benchmark $name…")
        // The encode runs off the UI thread, so the onStatus calls below arrive on this worker
        // thread.
        thread(name = "OfflineEncoderBenchmark") {
            // runCatching turns any thrown error into a failure status, falling back to the class
            // name when the error has no message. On success, the returned file's whole text is
            // appended to the status.
            runCatching { EncoderFileBenchmark.run(activity, spec) }
                .onSuccess { output ->
                    onStatus("Benchmark finished: ${output.name}\n${output.readText()}")
                }
                .onFailure { onStatus("Benchmark failed: ${it.message ?: it.javaClass.simpleName}") }
            // Runs after both success and failure, so the caller always receives onFinished.
            finishRun()
        }
    }

    /**
     * Dispatches on test_experiment. A missing experiment throws IllegalStateException before any
     * Bluetooth work starts.
     */
    fun runTransport(
        intent: Intent,
        adapter: BluetoothAdapter,
        transport: BluetoothTransportOption
    ) {
        check(!closed.get())
        val experiment = intent.getStringExtra("test_experiment")?.lowercase()
            ?: error("Missing test_experiment")
        // The duration is clamped to 1..120 seconds, so 0 becomes 1 and 500 becomes 120.
        val seconds = intent.getIntExtra("test_duration_seconds", 15).coerceIn(1, 120)
        // The PHY preference is fixed at 2M, and no extra can change it.
        val phy = BlePhyPreference.TWO_M
        val priority = BleConnectionPriority.fromDebugValue(
            intent.getStringExtra("test_ble_priority")
        )
        // GATT fence counts are clamped to 1..2048, rates below zero become 0, and tags outside
        // 0..255 become null. Relay priorities fall back to test_ble_priority when their specific
        // extra is absent, and a missing relay tag throws.
        when (experiment) {
            "raw_rx", "raw_tx" -> runRaw(
                intent,
                adapter,
                transport,
                experiment,
                seconds,
                phy,
                priority
            )

            "gatt_rx", "gatt_tx", "gatt_notify_rx", "gatt_notify_tx" -> runGatt(
                adapter = adapter,
                experiment = experiment,
                durationSeconds = seconds,
                phyPreference = phy,
                priority = priority,
                fence = intent.getIntExtra("test_fence_packets", 2_048).coerceIn(1, 2_048),
                advertiseTag = intent.benchmarkTag("test_advertise_tag"),
                targetTag = intent.benchmarkTag("test_target_tag"),
                rateKbps = intent.getIntExtra("test_rate_kbps", 0).coerceAtLeast(0)
            )

            "gatt_relay_central", "gatt_relay_mixed" -> runGattRelay(
                adapter = adapter,
                centralMiddle = experiment == "gatt_relay_central",
                durationSeconds = seconds,
                phyPreference = phy,
                upstreamPriority = BleConnectionPriority.fromDebugValue(
                    intent.getStringExtra("test_upstream_priority")
                        ?: intent.getStringExtra("test_ble_priority")
                ),
                downstreamPriority = BleConnectionPriority.fromDebugValue(
                    intent.getStringExtra("test_downstream_priority")
                        ?: intent.getStringExtra("test_ble_priority")
                ),
                upstreamTag = intent.benchmarkTag("test_upstream_tag")
                    ?: error("Missing test_upstream_tag"),
                downstreamTag = intent.benchmarkTag("test_downstream_tag")
                    ?: error("Missing test_downstream_tag"),
                upstreamDelayMs = intent.getIntExtra("test_upstream_delay_ms", 3_000).toLong(),
                downstreamRateKbps = intent.getIntExtra("test_downstream_rate_kbps", 0)
                    .coerceAtLeast(0)
            )

            else -> {
                // Finishes right away so the caller is not left waiting for a run that never
                // starts.
                onStatus("Unknown transport experiment: $experiment")
                finishRun()
            }
        }
    }

    /**
     * Builds a raw socket benchmark. It either listens as a receiver or finds a peer and sends,
     * depending on the experiment and the transport.
     */
    private fun runRaw(
        intent: Intent,
        adapter: BluetoothAdapter,
        transport: BluetoothTransportOption,
        experiment: String,
        durationSeconds: Int,
        phyPreference: BlePhyPreference,
        priority: BleConnectionPriority
    ) {
        // A positive test_payload_bytes value wins and is capped at 262144. Otherwise
        // test_payload_kib (default 16, clamped to 0..256) is multiplied by 1024: for example, 0
        // bytes and 16 KiB gives 16384.
        val payloadBytes = intent.getIntExtra("test_payload_bytes", 0)
            .takeIf { it > 0 }
            ?.coerceIn(1, 256 * 1_024)
            ?: intent.getIntExtra("test_payload_kib", 16).coerceIn(0, 256) * 1_024
        // Window 1..64 packets. The read buffer is 1..1024 KiB, defaulting to 65536 bytes, and the
        // write buffer is 0..1024 KiB, defaulting to 0.
        val window = intent.getIntExtra("test_window_packets", 4).coerceIn(1, 64)
        val readBuffer = intent.getIntExtra("test_read_buffer_kib", 64).coerceIn(1, 1_024) * 1_024
        val writeBuffer = intent.getIntExtra("test_write_buffer_kib", 0).coerceIn(0, 1_024) * 1_024
        val cocChannels = intent.getIntExtra("test_coc_channels", 1).coerceIn(1, 4)
        val config = RawBenchmarkConfig(
            payloadBytes = payloadBytes,
            windowPackets = window,
            readBufferBytes = readBuffer,
            writeBufferBytes = writeBuffer,
            connectionPriority = priority,
            cocChannels = cocChannels,
            acknowledgeWindows = intent.getBooleanExtra("test_ack_windows", true),
            primeGattMtuForCoc = intent.getBooleanExtra("test_coc_prime_gatt_mtu", false),
            keepControlGattForCoc = intent.getBooleanExtra("test_coc_keep_control_gatt", true)
        )
        // lateinit lets the finish callback refer to the benchmark it is passed to. The identity
        // check keeps it from clearing a newer benchmark.
        lateinit var benchmark: BluetoothRawBenchmark
        benchmark = BluetoothRawBenchmark(probeStatus(transport), {
            if (rawBenchmark === benchmark) rawBenchmark = null
            finishRun()
        }, config)
        rawBenchmark = benchmark

        // The receiver path needs no peer lookup, so it returns here.
        if (experiment == "raw_rx") {
            benchmark.startReceiver(activity, adapter, transport, phyPreference)
            return
        }

        when (transport) {
            BluetoothTransportOption.CLASSIC_RFCOMM -> {
                // The target is matched against bonded devices, either by case-insensitive name
                // substring or by exact address. Sorting by name (address when the name is null)
                // makes the first match deterministic. With no match, or no target extra at all,
                // it falls back to BLE discovery.
                val target = intent.getStringExtra("test_target")
                val targetDevice = target?.let { value ->
                    adapter.bondedDevices
                        .sortedBy { it.name ?: it.address }
                        .firstOrNull { device ->
                            device.name?.contains(value, ignoreCase = true) == true ||
                                device.address.equals(value, ignoreCase = true)
                        }
                }
                if (targetDevice != null) {
                    benchmark.startSender(
                        activity,
                        targetDevice,
                        transport,
                        durationSeconds,
                        phyPreference
                    )
                } else {
                    findRawReceiver(adapter, benchmark, durationSeconds, transport, phyPreference)
                }
            }

            BluetoothTransportOption.BLE_L2CAP -> {
                findRawReceiver(adapter, benchmark, durationSeconds, transport, phyPreference)
            }

            // The raw benchmark does not handle GATT, so the benchmark is closed without ever
            // being started.
            BluetoothTransportOption.BLE_GATT -> {
                onStatus("Use gatt_rx/gatt_tx for the GATT benchmark")
                benchmark.close()
            }
        }
    }

    /**
     * Scans for a receiver's BLE announcement and starts the sender toward the first accepted
     * peer. All callbacks hop to the UI thread before touching coordinator state.
     */
    private fun findRawReceiver(
        adapter: BluetoothAdapter,
        benchmark: BluetoothRawBenchmark,
        durationSeconds: Int,
        transport: BluetoothTransportOption,
        phyPreference: BlePhyPreference
    ) {
        onStatus("RAW ${transport.shortLabel} TX scanning over BLE discovery")
        // lateinit lets the callbacks compare against and close the discovery object they belong
        // to.
        lateinit var discovery: BleL2capDiscovery
        discovery = BleL2capDiscovery(
            adapter = adapter,
            onPeer = { result ->
                activity.runOnUiThread {
                    // If discoveryScan no longer points here, this scan was already handled or
                    // close() cleared it, so the late event is dropped.
                    if (discoveryScan !== discovery) return@runOnUiThread
                    discoveryScan = null
                    // The scan stops before the sender starts, so only the first accepted peer is
                    // used.
                    discovery.close()
                    benchmark.startSender(
                        activity,
                        result.device,
                        transport,
                        durationSeconds,
                        phyPreference
                    )
                }
            },
            onFinished = { count ->
                activity.runOnUiThread {
                    if (discoveryScan !== discovery) return@runOnUiThread
                    discoveryScan = null
                    // A nonzero count leaves the benchmark alone, and an empty scan ends the run
                    // by closing the benchmark.
                    if (count == 0) {
                        onStatus("RAW BLE benchmark receiver not found")
                        benchmark.close()
                    }
                }
            },
            onError = { message ->
                activity.runOnUiThread {
                    if (discoveryScan !== discovery) return@runOnUiThread
                    discoveryScan = null
                    onStatus(message)
                    benchmark.close()
                }
            },
            acceptAnnouncement = { announcement ->
                // Accept only the transport's stream token with flag bit 0 set.
                val streamToken = if (transport == BluetoothTransportOption.BLE_L2CAP) {
                    1112823858
                } else {
                    1112823857
                }
                announcement.streamToken == streamToken && (announcement.flags and 1) != 0
            }
        )
        // Assigned before start() so that callbacks arriving during start already pass the
        // identity checks.
        discoveryScan = discovery
        discovery.start()
    }

    /**
     * Creates a single GATT benchmark. The rx and notify-tx roles start directly, while tx and
     * notify-rx first scan for a peer matching targetTag.
     */
    private fun runGatt(
        adapter: BluetoothAdapter,
        experiment: String,
        durationSeconds: Int,
        phyPreference: BlePhyPreference,
        priority: BleConnectionPriority,
        fence: Int,
        advertiseTag: Int?,
        targetTag: Int?,
        rateKbps: Int
    ) {
        // lateinit lets onFinished check identity against the benchmark it belongs to.
        lateinit var benchmark: BleGattBenchmark
        benchmark = BleGattBenchmark(
            context = activity,
            adapter = adapter,
            reportStatus = probeStatus(BluetoothTransportOption.BLE_GATT),
            onFinished = {
                discoveryScan?.close()
                discoveryScan = null
                if (gattBenchmark === benchmark) gattBenchmark = null
                finishRun()
            },
            config = GattBenchmarkConfig(
                dataPacketsPerFence = fence,
                connectionPriority = priority,
                advertiseTag = advertiseTag,
                rateKbps = rateKbps
            )
        )
        // Stored before starting, so close() can stop it even while the scan is still running.
        gattBenchmark = benchmark

        when (experiment) {
            "gatt_rx" -> benchmark.startReceiver(phyPreference)

            "gatt_tx", "gatt_notify_rx" -> {
                onStatus(
                    if (experiment == "gatt_tx") {
                        "GATT TX scanning for benchmark receiver"
                    } else {
                        "GATT NOTIFY RX scanning for transmitter"
                    }
                )
                // onFound clears discoveryScan without an identity check, and a scan error closes
                // the benchmark to end the run.
                discoveryScan = BleGattBenchmark.findReceiver(
                    adapter = adapter,
                    onFound = { device ->
                        activity.runOnUiThread {
                            discoveryScan = null
                            if (experiment == "gatt_tx") {
                                benchmark.startSender(device, durationSeconds, phyPreference)
                            } else {
                                benchmark.startNotificationReceiver(device, phyPreference)
                            }
                        }
                    },
                    onError = { message ->
                        activity.runOnUiThread {
                            onStatus(message)
                            benchmark.close()
                        }
                    },
                    targetTag = targetTag
                )
            }

            "gatt_notify_tx" -> benchmark.startNotificationTransmitter(durationSeconds, phyPreference)
        }
    }

    /**
     * The downstream half always scans for downstreamTag and sends. The upstream half either
     * advertises upstreamTag as a receiver (mixed mode) or, in central mode, scans for upstreamTag
     * after upstreamDelayMs and subscribes to notifications.
     */
    private fun runGattRelay(
        adapter: BluetoothAdapter,
        centralMiddle: Boolean,
        durationSeconds: Int,
        phyPreference: BlePhyPreference,
        upstreamPriority: BleConnectionPriority,
        downstreamPriority: BleConnectionPriority,
        upstreamTag: Int,
        downstreamTag: Int,
        upstreamDelayMs: Long,
        downstreamRateKbps: Int
    ) {
        // The relay finishes only after both halves report. Each half's onFinished decrements the
        // count once (a scan error closes that half), and finishRun runs when it reaches zero.
        val remaining = AtomicInteger(2)
        // Both halves call this from their onFinished. With the counter starting at 2, only the
        // second call reaches finishRun.
        fun relayFinished() {
            if (remaining.decrementAndGet() == 0) finishRun()
        }
        // Both halves share one status sink, so their FINAL lines record throughput under the GATT
        // transport.
        val status = probeStatus(BluetoothTransportOption.BLE_GATT)
        // Only mixed mode advertises, and its advertisement carries upstreamTag.
        val upstream = BleGattBenchmark(
            context = activity,
            adapter = adapter,
            reportStatus = status,
            onFinished = ::relayFinished,
            config = GattBenchmarkConfig(
                connectionPriority = upstreamPriority,
                advertiseTag = if (centralMiddle) null else upstreamTag,
                label = "UP "
            )
        )
        val downstream = BleGattBenchmark(
            context = activity,
            adapter = adapter,
            reportStatus = status,
            onFinished = ::relayFinished,
            config = GattBenchmarkConfig(
                connectionPriority = downstreamPriority,
                label = "DOWN ",
                rateKbps = downstreamRateKbps
            )
        )
        // Both halves are kept in fields so close() can stop them.
        gattBenchmark = upstream
        relayDownstream = downstream

        onStatus(
            "GATT relay ${if (centralMiddle) "central/central" else "peripheral/central"} " +
                "probe starting; priority up ${upstreamPriority.label} / " +
                "down ${downstreamPriority.label}"
        )
        // The downstream scan is stored in discoveryScan, so close() cancels it.
        discoveryScan = BleGattBenchmark.findReceiver(
            adapter = adapter,
            onFound = { device ->
                activity.runOnUiThread {
                    downstream.startSender(device, durationSeconds, phyPreference)
                }
            },
            onError = { message ->
                activity.runOnUiThread {
                    onStatus("DOWN $message")
                    downstream.close()
                }
            },
            targetTag = downstreamTag
        )
        // Mixed mode starts the upstream receiver immediately, with no delay.
        if (!centralMiddle) {
            upstream.startReceiver(phyPreference)
            return
        }
        // In central mode the upstream scan starts on the main looper after the delay, 3000 ms by
        // default. The closed check keeps a scan from starting after teardown.
        Handler(Looper.getMainLooper()).postDelayed({
            if (closed.get()) return@postDelayed
            relayUpstreamScan = BleGattBenchmark.findReceiver(
                adapter = adapter,
                onFound = { device ->
                    activity.runOnUiThread {
                        upstream.startNotificationReceiver(device, phyPreference)
                    }
                },
                onError = { message ->
                    activity.runOnUiThread {
                        onStatus("UP $message")
                        upstream.close()
                    }
                },
                targetTag = upstreamTag
            )
        }, upstreamDelayMs)
    }

    /**
     * Wraps onStatus. For a FINAL message such as "GATT TX FINAL 1.84 Mbps", 1.84 is multiplied by
     * 1000 and 1840 is passed to LinkCapacity.recordProbe. Results that round down to 0 are not
     * recorded.
     */
    private fun probeStatus(transport: BluetoothTransportOption): (String) -> Unit = { message ->
        PROBE_RESULT.find(message)?.let { match ->
            val megabits = match.groupValues[1].toDouble()
            val kilobytesPerSecond = (megabits * 1_000.0).toInt()
            if (kilobytesPerSecond > 0) {
                LinkCapacity.recordProbe(transport, kilobytesPerSecond)
            }
        }
        onStatus(message)
    }

    /**
     * An absent extra reads as -1 and becomes null, as does any value outside 0..255, such as 300.
     */
    private fun Intent.benchmarkTag(name: String): Int? =
        getIntExtra(name, -1).takeIf { it in 0..255 }

    /**
     * compareAndSet lets only the first of any duplicate or concurrent calls proceed. The finished
     * flag is set even when the coordinator is closed, in which case onFinished is suppressed.
     */
    private fun finishRun() {
        if (!finished.compareAndSet(false, true)) return
        activity.runOnUiThread {
            if (closed.get()) return@runOnUiThread
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            onFinished()
        }
    }

    /**
     * Idempotent. It closes every held scan and benchmark and clears the fields, then clears the
     * screen flag itself, because finishRun skips that once the coordinator is closed.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        discoveryScan?.close()
        discoveryScan = null
        rawBenchmark?.close()
        rawBenchmark = null
        gattBenchmark?.close()
        gattBenchmark = null
        relayUpstreamScan?.close()
        relayUpstreamScan = null
        relayDownstream?.close()
        relayDownstream = null
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private companion object {
        /**
         * Anchored at the start of the message, with group 1 capturing the number before " Mbps".
         * It matches lines such as "GATT NOTIFY RX FINAL 3.2 Mbps" and "RAW <label> TX FINAL 5
         * Mbps", where a lazy label is allowed after RAW.
         */
        val PROBE_RESULT = Regex("""^(?:GATT(?: NOTIFY)?|RAW .+?) (?:TX|RX)\S* FINAL ([0-9.]+) Mbps""")
    }
}
