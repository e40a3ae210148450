/*
 * Drives the debug entry points under Robolectric the way a shell would: explicit broadcasts to
 * the debug receivers, launch extras on MainActivity, the inbound GATT probe's dialer against its
 * server, and the offline encoder bench. Results are read from toasts, the vibrator shadow, lines
 * under the BluetoothVideo log tag, private fields reached by reflection, and the files written.
 * The probe test wires a shadow GATT client to the probe's GATT server by hand, relaying each
 * client event to the server callback. It then moves the looper clock forward in small steps while
 * the dialer runs on its own thread.
 */
package com.example.bluetoothtest

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The debug tools as adb reaches them: the broadcast receivers, the inbound probe and the offline encoder bench. */
@RunWith(RobolectricTestRunner::class)
class DebugToolsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sends an explicit broadcast by class name with the cue extra, which is null where the
     * receiver reads none. It then runs the main looper, so the receiver's work and any toast are
     * done before the caller asserts.
     */
    private fun broadcast(receiver: String, cue: String?) {
        app.sendBroadcast(Intent().setClassName(app, "com.example.bluetoothtest.$receiver").putExtra("cue", cue))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun motionCuesPlayAToneVibrateAndSay() {
        broadcast("DebugTestAlertReceiver", "start")
        assertEquals("START MOTION NOW", ShadowToast.getTextOfLatestToast())
        // The start cue leaves the vibrator running; the stop cue is checked only by its toast.
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating)
        broadcast("DebugTestAlertReceiver", "stop")
        assertEquals("STOP MOTION", ShadowToast.getTextOfLatestToast())
    }

    @Test(timeout = 60_000)
    fun nativeProbeEncodesAFrameWithEachNativeEncoder() {
        broadcast("DebugTestAlertReceiver", "native_probe")
        // The probe's toast does not arrive within one idle, so this loop polls until it does. The
        // test's 60-second timeout bounds the wait.
        while (ShadowToast.shownToastCount() == 0) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val text = ShadowToast.getTextOfLatestToast()
        // A single toast must report both libaom and libvpx, each with exactly one packet. The
        // version tokens may be any non-space text.
        assertTrue(text, Regex("""^Native libaom \S+ OK: 1 packet\(s\), \d+ bytes; Native libvpx \S+ OK: 1 packet\(s\), \d+ bytes$""").matches(text))
    }

    @Test
    fun bluetoothRestartIsRefusedWhereAppsMayNotToggleTheAdapter() {
        ShadowLog.clear()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        broadcast("DebugBluetoothRestartReceiver", null)
        // Exactly one line under the tag may mention bluetooth_restart. The receiver refuses on
        // this SDK, so the adapter must stay enabled and no restart may be left running.
        val line = ShadowLog.getLogsForTag("BluetoothVideo").map { it.msg }.single { it.contains("bluetooth_restart") }
        assertEquals("BENCHMARK bluetooth_restart: result=refused | reason=sdk_35", line)
        assertTrue(adapter.isEnabled)
        assertTrue(!BluetoothRestart.running)
    }

    @Test
    fun launchExtrasSwitchTheDevicePolicyOffAndNameTheInertSwitches() {
        ShadowLog.clear()
        val launch = Intent(app, MainActivity::class.java)
            .putExtra("test_device_policy_off", "gatt-one-client-per-remote")
            .putExtra("test_relayed_calls_help", false)
        org.robolectric.Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val active = DeviceFamilyPolicy.current().isActive("gatt-one-client-per-remote")
        // Resets the switch right after reading the policy and before asserting. That way, later
        // tests in this process start with the policy on even if an assertion here fails.
        DebugTunables.devicePolicyOff = emptySet()
        assertTrue(!active)
        val lines = ShadowLog.getLogsForTag("BluetoothVideo").map { it.msg }
        // The launch must log relayed_calls_help as inert with the reason shown, and also log a
        // display line with a refresh rate.
        assertTrue(lines.toString(), "BENCHMARK switch_inert: relayed_calls_help | because relayed_calls=false" in lines)
        assertTrue(lines.toString(), lines.any { it.startsWith("BENCHMARK display: refreshHz=") })
    }

    @Test
    fun aGattRelayKeepsItsUpstreamReceiverWhenTheDownstreamScanFindsNothing() {
        // Grants connect, scan and advertise, so the relay experiment's upstream server and
        // downstream scan can both start.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val launch = Intent(app, MainActivity::class.java)
            .putExtra("test_experiment", "gatt_relay_mixed")
            .putExtra("test_upstream_tag", 1)
            .putExtra("test_downstream_tag", 2)
        val main = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Reads a private field by reflection. The chain below goes from MainActivity's debug
        // benchmark to its GATT benchmark and that benchmark's open server.
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
        val upstream = field(field(main, "debugBenchmark")!!, "gattBenchmark")!!
        val upstreamServer = field(upstream, "gattServer") as BluetoothGattServer
        // No downstream receiver is on the air: its scan gives up after eight seconds.
        ShadowLog.clear()
        // Nine seconds of looper time pass the downstream scan's eight-second limit, so its
        // give-up line is logged after the clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        val lines = ShadowLog.getLogsForTag("BluetoothVideo").map { it.msg }
        assertTrue(lines.toString(), "benchmark: DOWN GATT benchmark receiver not found" in lines)
        // The relay waits for its upstream half, which still receives.
        assertTrue(!shadowOf(upstreamServer).isClosed)
    }

    @Test(timeout = 120_000)
    fun inboundProbeDialerCarriesDataToTheProbeServer() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val lines = Collections.synchronizedList(mutableListOf<String>())
        // The server and the dialer both log into one synchronized list, because the dialer writes
        // from its own thread while the test reads.
        val probeServer = InboundProbeServer(app) { lines += it }
        probeServer.start()
        // The probe's private GATT server is fetched, so join can hand it the dialer's requests.
        val gattServer = InboundProbeServer::class.java.getDeclaredField("server")
            .apply { isAccessible = true }.get(probeServer) as BluetoothGattServer
        val serverDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        val dialerDevice = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        // The air between the two: the server advertises its service, and what the dialer's GATT
        // client does reaches the server's callback as its requests.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(serverDevice, advertisement(), -50, 0L))
        // A GATT connection to the server's address hands the new client to join, which routes its
        // events into the probe server.
        shadowOf(serverDevice).setGattConnectionInterceptor { gatt -> join(gatt, gattServer, dialerDevice) }

        // The dialer's run blocks until it finishes, so it runs on a thread of its own while the
        // test thread keeps the main looper moving.
        val dialer = Thread { InboundProbeDialer(app, InboundProbeConfig.parse("dial", 2, 1_000, 0, 60)!!, lines::add).run() }
        dialer.start()
        // The probe keeps time on the looper's clock, which runs here at under half real speed so
        // the dialer's pacing keeps up however busy the machine is.
        while (dialer.isAlive) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2))
            Thread.sleep(5)
        }

        // Takes the value after "| key=" up to the next space or bar. For example, "role=dial |
        // event=result | result=carried | mtu=517" gives "carried" for result.
        fun field(line: String, key: String) = Regex("""\| $key=([^ |]+)""").find(line)!!.groupValues[1]
        // Only the dialer's result events are compared here; the server's disconnect events carry
        // the byte counts it received.
        val results = lines.filter { it.contains("role=dial | event=result") }
        assertEquals(listOf("carried", "carried"), results.map { field(it, "result") })
        assertEquals(listOf("517", "517"), results.map { field(it, "mtu") })
        // The server counted exactly what the dialer had acknowledged, dial by dial.
        val served = lines.filter { it.contains("role=server | event=disconnect") }
        assertEquals(results.map { field(it, "bytes") }, served.map { field(it, "bytes") })
        // The summary must end the log. For example, "... ms=1234 | dials=2 | carried=2" leaves
        // "dials=2 | carried=2" after both cuts.
        assertEquals("dials=2 | carried=2", lines.last().substringAfter("ms=").substringAfter(" | "))
    }

    /** Flags, then the probe service UUID in a complete 128-bit list, as the server advertises it. */
    private fun advertisement(): ScanRecord {
        // Writes the least significant half first, both halves little-endian, so the 16 bytes are
        // the UUID reversed, the byte order BLE advertising data uses.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(InboundProbe.SERVICE_UUID.leastSignificantBits).putLong(InboundProbe.SERVICE_UUID.mostSignificantBits)
        // Each advertising structure is a length, a type and its data. The flags structure has
        // length 2, and length 17 covers the type byte plus the 16 UUID bytes.
        return ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 17, 7) + uuid.array())
    }

    /**
     * The shadow client reaches no server on its own. This wraps the dialer's callback so each
     * connection, MTU and write event is also delivered to the probe server's callback as a
     * request from the dialer's device.
     */
    private fun join(gatt: BluetoothGatt, server: BluetoothGattServer, dialer: BluetoothDevice) {
        val client = shadowOf(gatt)
        val dialerCallback = client.gattCallback
        val serverCallback = shadowOf(server).gattServerCallback
        // Copies the server's services into the client, so the dialer's service discovery finds
        // the probe service.
        server.services.forEach(client::addDiscoverableService)
        client.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // The server hears each event before the dialer's callback runs, so the server
                // side is in place by the time the dialer acts on it.
                serverCallback.onConnectionStateChange(dialer, status, newState)
                dialerCallback.onConnectionStateChange(g, status, newState)
            }

            // Discovery has no server-side request, so it goes only to the dialer.
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = dialerCallback.onServicesDiscovered(g, status)

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                // The server learns the negotiated MTU for the dialer's device too.
                serverCallback.onMtuChanged(dialer, mtu)
                dialerCallback.onMtuChanged(g, mtu, status)
            }

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                @Suppress("DEPRECATION")
                serverCallback.onDescriptorWriteRequest(dialer, 1, d, false, true, 0, d.value)
                dialerCallback.onDescriptorWrite(g, d, status)
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION")
                serverCallback.onCharacteristicWriteRequest(dialer, 2, c, false, true, 0, c.value)
                dialerCallback.onCharacteristicWrite(g, c, status)
            }
        })
        // Connects only after the relaying callback is set, so the connection events pass through
        // it.
        gatt.connect()
    }

    @Test
    fun offlineEncoderBenchmarkWritesTheStreamAndItsReport() {
        val dir = File(app.filesDir, "bench").apply { mkdirs() }
        // A 64x48 I420 frame takes 64*48*3/2 = 4608 bytes, so this file holds 7 * 4608 = 32256
        // bytes and the value jumps by 9 at each frame boundary.
        val input = File(dir, "reference.yuv").apply {
            // Seven 64x48 I420 frames of a moving ramp; the benchmark stops at six.
            writeBytes(ByteArray(7 * 64 * 48 * 3 / 2) { (it / 7 + it / 4608 * 9).toByte() })
        }
        val spec = EncoderFileBenchmarkSpec(
            caseName = "vp9_case", codec = "libvpx", codecName = null, inputFile = input,
            outputDirectory = File(dir, "out"), width = 64, height = 48, fps = 30, frames = 6,
            bitrateKbps = 200, complexity = 8, rateMode = "cbr", keyFrameIntervalSeconds = 1,
        )
        // The report is key=value lines, each split at its first '=', so a value may itself
        // contain '='.
        val report = EncoderFileBenchmark.run(app, spec).readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
        assertEquals("6", report["frames"])
        // Six frames at 30 fps last 0.2 seconds, under the one-second key interval, so only one
        // keyframe is expected.
        assertEquals("1", report["keyframes"])
        assertEquals("CBR", report["rate_control"])
        assertTrue(report["encoder"]!!.startsWith("libvpx "))
        val ivf = File(spec.outputDirectory, report["output"]!!).readBytes()
        // IVF puts its DKIF signature in bytes 0 to 3 and the codec fourcc in bytes 8 to 11.
        assertEquals("DKIFVP90", String(ivf, 0, 4) + String(ivf, 8, 4))
        // The IVF holds every packet the report counts: 32 header bytes and 12 a frame.
        assertEquals(6, ByteBuffer.wrap(ivf, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        assertEquals(report["bytes"]!!.toLong(), ivf.size - 32L - 6 * 12)

        val refused = assertThrows(IllegalArgumentException::class.java) { EncoderFileBenchmark.run(app, spec.copy(codec = "mpeg2")) }
        assertEquals(BenchmarkSetupRefusal.codecRefusalLine("mpeg2"), refused.message)
    }

    @Test
    fun offlineEncoderBenchmarkStampsEachFrameWithItsOwnIndex() {
        val dir = File(app.filesDir, "bench").apply { mkdirs() }
        val input = File(dir, "reference.yuv").apply {
            // Exactly six frames this time, 6 * 4608 = 27648 bytes, matching the spec's frame
            // count.
            writeBytes(ByteArray(6 * 64 * 48 * 3 / 2) { (it / 7 + it / 4608 * 9).toByte() })
        }
        val spec = EncoderFileBenchmarkSpec(
            caseName = "vp9_pts", codec = "libvpx", codecName = null, inputFile = input,
            outputDirectory = File(dir, "out"), width = 64, height = 48, fps = 30, frames = 6,
            bitrateKbps = 200, complexity = 8, rateMode = "cbr", keyFrameIntervalSeconds = 1,
        )
        val report = EncoderFileBenchmark.run(app, spec).readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
        val ivf = ByteBuffer.wrap(File(spec.outputDirectory, report["output"]!!).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Each IVF frame is a 4-byte size and an 8-byte timestamp in frame units, then the packet.
        val stamps = ArrayList<Long>()
        // Frames start after the 32-byte file header. Each step skips a 12-byte frame header plus
        // the packet size read at its start; for example, a first packet of 100 bytes puts the
        // next frame at 32 + 12 + 100 = 144.
        var at = 32
        while (at < ivf.limit()) {
            stamps += ivf.getLong(at + 4)
            at += 12 + ivf.getInt(at)
        }
        // The timestamps must run from 0 to 5 with no gap or repeat.
        assertEquals(listOf(0L, 1L, 2L, 3L, 4L, 5L), stamps)
    }
}
