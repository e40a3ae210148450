/*
 * Measures raw Bluetooth socket throughput between two devices over classic RFCOMM or BLE L2CAP
 * channels. The sender connects, writes a 16-byte header with duration, payload size and ACK
 * window, then streams a repeating pattern until the time runs out; the receiver accepts, checks
 * the header and counts and checks what arrives. Each side runs its work on one worker thread
 * started by start, and with several L2CAP channels it runs one extra thread per socket and
 * reports an aggregate. The worker's finally block and close() share closeResources, and
 * onFinished fires once per instance.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

internal class BluetoothRawBenchmark(
    private val onStatus: (String) -> Unit,
    private val onFinished: () -> Unit,
    private val config: RawBenchmarkConfig = RawBenchmarkConfig()
) : Closeable {
    /**
     * Set for the whole run; the send and receive loops stop as soon as close() clears it, and
     * start refuses a second run while it is set.
     */
    private val running = AtomicBoolean(false)
    /**
     * Stays true once set, so onFinished fires at most once even when both close() and the
     * worker's finally block call notifyFinished.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Holds every accepted or created socket so closeResources can close them from another thread;
     * per-channel threads also remove their own socket here.
     */
    private val sockets = Collections.synchronizedList(mutableListOf<BluetoothSocket>())

    @Volatile
    private var worker: Thread? = null

    /**
     * Set as soon as a listener exists, so close() can close it and fail a blocked accept().
     */
    @Volatile
    private var serverSocket: CocListenLease<BluetoothSocket>? = null

    @Volatile
    private var controlServer: BleL2capControlServer? = null

    @Volatile
    private var discoveryAdvertiser: BleDiscoveryAdvertiser? = null

    @Volatile
    private var controlConnection: BleL2capControlConnection? = null

    fun startReceiver(
        context: Context,
        adapter: BluetoothAdapter,
        transport: BluetoothTransportOption,
        phyPreference: BlePhyPreference
    ) = start("RawBluetoothReceiver") {
        // Classic RFCOMM pairs a BLE discovery advertiser with an RFCOMM listener, while BLE L2CAP
        // opens a CoC listener and a control server that publishes its PSM.
        val listener = when (transport) {
            BluetoothTransportOption.CLASSIC_RFCOMM -> {
                discoveryAdvertiser = BleDiscoveryAdvertiser(
                    adapter,
                    benchmarkAnnouncement(transport),
                    onStatus
                ).also { it.start() }
                DedicatedCocListener(
                    adapter.listenUsingInsecureRfcommWithServiceRecord(
                        "Bluetooth Raw Benchmark",
                        CLASSIC_UUID
                    )
                )
            }
            BluetoothTransportOption.BLE_L2CAP -> {
                val lease = CocListeners.listen(adapter, "raw-benchmark")
                serverSocket = lease
                controlServer = BleL2capControlServer(
                    context,
                    adapter,
                    lease.psm,
                    benchmarkAnnouncement(transport),
                    onStatus,
                    phyPreference
                )
                controlServer?.start()
                lease
            }
            BluetoothTransportOption.BLE_GATT -> error("Use the GATT benchmark for BLE GATT")
        }
        // Replaces the lease stored for BLE L2CAP with the same object, and stores the RFCOMM
        // listener for the first time.
        serverSocket = listener
        // close() may have run during setup; in that case nothing is accepted and the finally
        // block in start cleans up.
        if (!running.get()) return@start
        // Multiple channels apply only to BLE L2CAP; for RFCOMM takeIf returns null and one
        // channel is used, e.g. cocChannels 4 with RFCOMM gives 1.
        val requestedChannels = config.cocChannels.takeIf {
            transport == BluetoothTransportOption.BLE_L2CAP
        } ?: 1
        onStatus("RAW ${transport.shortLabel} RX ready for $requestedChannels channel(s)")
        val accepted = ArrayList<BluetoothSocket>(requestedChannels)
        repeat(requestedChannels) { index ->
            val socket = listener.accept()
            sockets.add(socket)
            if (requestedChannels > 1) {
                onStatus("RAW ${transport.shortLabel} RX accepted ${index + 1}/$requestedChannels")
            }
            accepted.add(socket)
        }
        // Advertising stops only after all requested channels are accepted, so the sender can
        // still find the service while it opens the later channels.
        controlServer?.stopAdvertising()
        discoveryAdvertiser?.close()
        if (requestedChannels == 1) receivePayload(accepted.single(), transport)
        else receivePayloads(accepted, transport)
    }

    fun startSender(
        context: Context,
        device: BluetoothDevice,
        transport: BluetoothTransportOption,
        durationSeconds: Int,
        phyPreference: BlePhyPreference
    ) = start("RawBluetoothSender") {
        // Must match the receiver's channel count, since the receiver waits for that many accepts
        // before any data flows.
        val requestedChannels = config.cocChannels.takeIf {
            transport == BluetoothTransportOption.BLE_L2CAP
        } ?: 1
        val activeSockets = when (transport) {
            BluetoothTransportOption.CLASSIC_RFCOMM ->
                listOf(device.createInsecureRfcommSocketToServiceRecord(CLASSIC_UUID))
            BluetoothTransportOption.BLE_L2CAP -> {
                // Opens a GATT setup connection to read the receiver's PSM; it is kept in
                // controlConnection so close() can drop it.
                val control = BleL2capPsmReader.open(
                    context,
                    device,
                    onStatus,
                    phyPreference,
                    config.connectionPriority,
                    config.primeGattMtuForCoc
                )
                controlConnection = control
                // Every channel connects to the same PSM, and the receiver accepts them one by one
                // on its single listener.
                List(requestedChannels) {
                    device.createInsecureL2capChannel(control.psm).also {
                        CocRegistrations.note("connect", "raw-benchmark-connect")
                    }
                }
            }
            BluetoothTransportOption.BLE_GATT -> error("Use the GATT benchmark for BLE GATT")
        }
        sockets.addAll(activeSockets)
        // Sockets are connected one after another on the worker thread, and a failed connect
        // throws out of the whole block.
        activeSockets.forEachIndexed { index, activeSocket ->
            onStatus(
                "RAW ${transport.shortLabel} TX connecting ${index + 1}/${activeSockets.size} to ${device.name ?: device.address}"
            )
            activeSocket.connect()
        }
        // The GATT setup connection is dropped after all channels are connected unless config asks
        // to keep it for the run.
        if (transport == BluetoothTransportOption.BLE_L2CAP && !config.keepControlGattForCoc) {
            controlConnection?.close()
            controlConnection = null
            onStatus("RAW BLE CoC released the GATT setup connection")
        }
        if (requestedChannels == 1) {
            // The duration is clamped to the range the receiver accepts, e.g. 300 becomes 120 and
            // 0 becomes 1.
            sendPayload(activeSockets.single(), transport, durationSeconds.coerceIn(1, 120))
        } else {
            sendPayloads(activeSockets, transport, durationSeconds.coerceIn(1, 120))
        }
    }

    /**
     * Runs block on a new named thread. An exception caught after close() prints nothing, since
     * running is already false, and EOFException is reported as a peer disconnect rather than a
     * failure.
     */
    private fun start(name: String, block: () -> Unit) {
        check(running.compareAndSet(false, true)) { "Raw benchmark is already running" }
        worker = thread(name = name) {
            try {
                block()
            } catch (e: EOFException) {
                if (running.get()) onStatus("RAW benchmark peer disconnected")
            } catch (error: Exception) {
                if (running.get()) {
                    onStatus("RAW benchmark failed: ${error.message ?: error.javaClass.simpleName}")
                }
            } finally {
                // Clears running before cleanup so any status from racing threads is dropped, then
                // closes everything and signals the end.
                running.set(false)
                closeResources()
                worker = null
                notifyFinished()
            }
        }
    }

    private fun sendPayloads(
        activeSockets: List<BluetoothSocket>,
        transport: BluetoothTransportOption,
        durationSeconds: Int
    ) {
        // Synchronized lists, because each channel thread adds its own result or error at the same
        // time as the others.
        val results = Collections.synchronizedList(mutableListOf<PayloadResult>())
        val errors = Collections.synchronizedList(mutableListOf<Exception>())
        activeSockets.mapIndexed { index, activeSocket ->
            thread(name = "RawBluetoothSender-${index + 1}") {
                try {
                    results.add(
                        sendPayload(
                            activeSocket,
                            transport,
                            durationSeconds,
                            " #${index + 1}"
                        )
                    )
                } catch (error: Exception) {
                    errors.add(error)
                } finally {
                    closeSocket(activeSocket)
                }
            }
        }.forEach(Thread::join)
        // After all threads have joined, the first error is rethrown so start reports it and no
        // aggregate is printed.
        errors.firstOrNull()?.let { throw it }
        reportAggregate(transport, "TX", results)
    }

    private fun sendPayload(
        activeSocket: BluetoothSocket,
        transport: BluetoothTransportOption,
        durationSeconds: Int,
        channelLabel: String = ""
    ): PayloadResult {
        val socketOutput = activeSocket.outputStream
        // A writeBufferBytes of 0 writes straight to the socket stream, while any other value
        // buffers that many bytes before each write reaches the socket.
        val output = DataOutputStream(
            if (config.writeBufferBytes == 0) socketOutput
            else BufferedOutputStream(socketOutput, config.writeBufferBytes)
        )
        val input = DataInputStream(activeSocket.inputStream)
        // A payloadBytes of 0 takes the socket's maximum transmit packet size, raised to at least
        // 1 byte.
        val payloadSize = if (config.payloadBytes == 0) {
            activeSocket.maxTransmitPacketSize.coerceAtLeast(1)
        } else {
            config.payloadBytes
        }
        onStatus(
            "RAW ${transport.shortLabel} TX$channelLabel socket max ${activeSocket.maxTransmitPacketSize}/${activeSocket.maxReceivePacketSize} B; payload $payloadSize B; " +
                (if (config.acknowledgeWindows) "${config.windowPackets}-packet ACK window; write buffer ${config.writeBufferBytes} B; "
                else "no app ACK; write buffer ${config.writeBufferBytes} B; ") +
                "priority ${config.connectionPriority.label}"
        )
        // The header is the four MAGIC bytes followed by three big-endian ints, which is 16 bytes,
        // and receivePayload reads it in that order.
        output.write(MAGIC)
        output.writeInt(durationSeconds)
        output.writeInt(payloadSize)
        // A window of 0 tells the receiver to expect a marker byte ahead of each packet, and to
        // send only one final ACK.
        output.writeInt(if (config.acknowledgeWindows) config.windowPackets else 0)
        output.flush()
        val payload = benchmarkPayload(payloadSize)
        // Without app ACKs every packet carries a leading marker byte (data or end)
        val writePacket = if (config.acknowledgeWindows) {
            payload
        } else {
            ByteArray(payload.size + 1) { index ->
                if (index == 0) NO_ACK_DATA_BYTE else payload[index - 1]
            }
        }
        val started = System.nanoTime()
        // An Int times a Long gives a Long, so 120 s becomes 120_000_000_000 ns without overflow.
        val durationNs = durationSeconds * REPORT_NS
        var reportStarted = started
        var reportBytes = 0L
        var totalBytes = 0L
        while (running.get() && System.nanoTime() - started < durationNs) {
            // In ACK mode a full window is written, flushed and then held until the receiver
            // returns one ACK byte; in no-ACK mode one packet goes out per pass.
            repeat(if (config.acknowledgeWindows) config.windowPackets else 1) {
                output.write(writePacket)
                // Only payload bytes are counted, and the marker byte in no-ACK mode is left out
                // of the totals.
                totalBytes += payload.size.toLong()
                reportBytes += payload.size.toLong()
            }
            if (config.acknowledgeWindows) {
                output.flush()
                require(input.read() == ACK_BYTE) { "Invalid raw benchmark acknowledgement" }
            }
            val now = System.nanoTime()
            if (now - reportStarted >= REPORT_NS) {
                // Bytes times 8 over nanoseconds gives Gbit/s, and times 1000 gives Mbit/s; e.g.
                // 250_000 bytes in 1_000_000_000 ns gives 2.000 Mbps.
                val mbps = reportBytes * 8.0 * 1_000.0 / (now - reportStarted)
                onStatus(
                    "RAW ${transport.shortLabel} TX$channelLabel %.3f Mbps, %.1f MB total"
                        .format(mbps, totalBytes / 1_000_000.0)
                )
                reportStarted = now
                reportBytes = 0L
            }
        }
        if (!config.acknowledgeWindows) {
            // The end packet has the same length as a data packet, payloadSize + 1, so the
            // receiver's fixed-size readFully takes it as one packet.
            output.write(ByteArray(payloadSize + 1).also { it[0] = NO_ACK_END_BYTE })
            output.flush()
            require(input.read() == ACK_BYTE) { "Invalid raw benchmark final acknowledgement" }
        }
        output.flush()
        val ended = System.nanoTime()
        val seconds = (ended - started) / 1_000_000_000.0
        // Bytes to bits over seconds, scaled to Mbit/s; e.g. 5_000_000 bytes in 10 s gives 4.000
        // Mbps.
        val mbps = totalBytes * 8L / seconds / 1_000_000.0
        onStatus("RAW ${transport.shortLabel} TX$channelLabel FINAL %.3f Mbps, %.1f MB in %.1fs".format(mbps, totalBytes / 1_000_000.0, seconds))
        return PayloadResult(totalBytes, started, ended)
    }

    private fun receivePayloads(activeSockets: List<BluetoothSocket>, transport: BluetoothTransportOption) {
        val results = Collections.synchronizedList(mutableListOf<PayloadResult>())
        val errors = Collections.synchronizedList(mutableListOf<Exception>())
        activeSockets.mapIndexed { index, activeSocket ->
            thread(name = "RawBluetoothReceiver-${index + 1}") {
                try {
                    results.add(receivePayload(activeSocket, transport, " #${index + 1}"))
                } catch (error: Exception) {
                    errors.add(error)
                } finally {
                    closeSocket(activeSocket)
                }
            }
        }.forEach(Thread::join)
        errors.firstOrNull()?.let { throw it }
        reportAggregate(transport, "RX", results)
    }

    private fun receivePayload(
        activeSocket: BluetoothSocket,
        transport: BluetoothTransportOption,
        channelLabel: String = ""
    ): PayloadResult {
        // Reads through a buffer of readBufferBytes, so many small packets can be served from one
        // socket read.
        val input = DataInputStream(
            BufferedInputStream(activeSocket.inputStream, config.readBufferBytes)
        )
        val magic = ByteArray(MAGIC.size)
        input.readFully(magic)
        require(magic.contentEquals(MAGIC)) { "Invalid raw benchmark header" }
        val durationSeconds = input.readInt()
        val payloadSize = input.readInt()
        val windowPackets = input.readInt()
        // Rejects headers outside these ranges before any buffer is allocated, which caps
        // payloadSize at 262_144 bytes and the window at 64 packets.
        require(durationSeconds in 1..120 && payloadSize in 1..262_144 && windowPackets in 0..64) {
            "Invalid raw benchmark parameters"
        }
        onStatus(
            "RAW ${transport.shortLabel} RX$channelLabel socket max ${activeSocket.maxTransmitPacketSize}/${activeSocket.maxReceivePacketSize} B; " +
                "payload $payloadSize B; ${if (windowPackets == 0) "no app ACK; " else "$windowPackets ACK window; read buffer ${config.readBufferBytes} B"}"
        )
        val output = DataOutputStream(activeSocket.outputStream)
        // The receive buffer matches the sender's framing: one extra leading byte for the marker
        // in no-ACK mode.
        val payload = ByteArray(if (windowPackets == 0) payloadSize + 1 else payloadSize)
        // Built with the same generator and size as the sender's payload, so matching packets
        // compare equal byte for byte.
        val expected = benchmarkPayload(payloadSize)
        var verifiedPackets = 0L
        val started = System.nanoTime()
        var reportStarted = started
        var reportBytes = 0L
        var verifiedBytes = 0L
        while (running.get()) {
            // A read failure ends the transfer and reports what has arrived so far
            try {
                // A window of 0 still reads one packet per pass, and the ACK is sent only after
                // the whole window has arrived.
                repeat(windowPackets.coerceAtLeast(1)) {
                    input.readFully(payload)
                    if (windowPackets == 0) {
                        // In no-ACK mode only the marker byte is checked, not the payload bytes
                        // behind it.
                        require(payload[0] == NO_ACK_DATA_BYTE || payload[0] == NO_ACK_END_BYTE) {
                            "Invalid raw benchmark packet"
                        }
                        if (payload[0] != NO_ACK_END_BYTE) {
                            verifiedBytes += payloadSize.toLong()
                            reportBytes += payloadSize.toLong()
                        }
                    } else {
                        if (!payload.contentEquals(expected)) {
                            // Finds the first differing byte to put in the message; a mismatch is
                            // there, since contentEquals failed on arrays of the same length.
                            val missingByteIndex = payload.indices.first { payload[it] != expected[it] }
                            throw IllegalStateException(
                                "INTEGRITY FAILED: packet ${verifiedPackets + 1} byte $missingByteIndex of $payloadSize after ${verifiedBytes / 1024} KiB"
                            )
                        }
                        verifiedPackets++
                        verifiedBytes += payload.size.toLong()
                        reportBytes += payload.size.toLong()
                    }
                }
            } catch (error: IOException) {
                break
            }
            // Answers the end marker with the ACK the sender waits for, then stops reading.
            if (windowPackets == 0 && payload[0] == NO_ACK_END_BYTE) {
                output.write(ACK_BYTE)
                output.flush()
                break
            }
            // One ACK per full window, matching the single read the sender does after each flush.
            if (windowPackets > 0) {
                output.write(ACK_BYTE)
                output.flush()
            }
            val now = System.nanoTime()
            if (now - reportStarted >= REPORT_NS) {
                val mbps = reportBytes * 8.0 * 1_000.0 / (now - reportStarted)
                onStatus(
                    "RAW ${transport.shortLabel} RX$channelLabel %.3f Mbps, %.1f MB total"
                        .format(mbps, verifiedBytes / 1_000_000.0)
                )
                reportStarted = now
                reportBytes = 0L
            }
        }
        val ended = System.nanoTime()
        val seconds = (ended - started) / 1_000_000_000.0
        val mbps = verifiedBytes * 8L / seconds / 1_000_000.0
        onStatus(
            "RAW ${transport.shortLabel} RX$channelLabel FINAL %.3f Mbps, %.1f MB in %.1fs, %d packets verified"
                .format(mbps, verifiedBytes / 1_000_000.0, seconds, verifiedPackets)
        )
        return PayloadResult(verifiedBytes, started, ended)
    }

    private fun reportAggregate(
        transport: BluetoothTransportOption,
        direction: String,
        results: List<PayloadResult>
    ) {
        // With no results, e.g. when no channel ran to completion, nothing is printed.
        if (results.isEmpty()) return
        val totalBytes = results.sumOf { it.bytes }
        // The aggregate spans the earliest start to the latest end, e.g. two channels of 3 MB
        // each, starting at 0 s and 0.5 s and ending at 10 s and 10.2 s, give 6 MB over 10.2 s, or
        // 4.706 Mbps.
        val started = results.minOf { it.startedNs }
        val ended = results.maxOf { it.endedNs }
        val seconds = (ended - started) / 1_000_000_000.0
        val mbps = totalBytes * 8L / seconds / 1_000_000.0
        onStatus(
            "RAW ${transport.shortLabel} $direction AGGREGATE ${results.size} channels: " +
                "%.3f Mbps, %.1f MB in %.1fs".format(mbps, totalBytes / 1_000_000.0, seconds)
        )
    }

    override fun close() {
        // getAndSet lets only one caller see the run as active.
        val wasRunning = running.getAndSet(false)
        closeResources()
        // With a live worker, its finally block sends onFinished, while an idle instance signals
        // at once.
        if (wasRunning) worker?.interrupt() else notifyFinished()
    }

    private fun notifyFinished() {
        if (finished.compareAndSet(false, true)) onFinished()
    }

    private fun closeResources() {
        // Copies and clears the list while holding its lock, then closes outside it, so channel
        // threads calling closeSocket are not blocked behind slow closes.
        val activeSockets = synchronized(sockets) {
            sockets.toList().also { sockets.clear() }
        }
        // Close failures are ignored so one bad socket does not stop the rest of the cleanup.
        activeSockets.forEach { runCatching { it.close() } }
        runCatching { serverSocket?.close() }
        serverSocket = null
        controlServer?.close()
        controlServer = null
        controlConnection?.close()
        controlConnection = null
        discoveryAdvertiser?.close()
        discoveryAdvertiser = null
    }

    private fun closeSocket(activeSocket: BluetoothSocket) {
        sockets.remove(activeSocket)
        runCatching { activeSocket.close() }
    }

    /**
     * One channel's verified or sent byte count with its nanoTime start and end, as used by
     * reportAggregate.
     */
    private data class PayloadResult(
        val bytes: Long,
        val startedNs: Long,
        val endedNs: Long
    )

    companion object {
        const val DISCOVERY_TOKEN_CLASSIC = 0x42545831
        const val DISCOVERY_TOKEN_BLE = 0x42545832
        val CLASSIC_UUID: UUID = UUID.fromString("46f9f010-cd63-46ac-a865-42aaadf7a767")
        private val MAGIC = byteArrayOf(0x42, 0x54, 0x58, 0x31)
        private const val ACK_BYTE = 0x06
        private const val NO_ACK_DATA_BYTE: Byte = 0x11
        private const val NO_ACK_END_BYTE: Byte = 0x12
        private const val REPORT_NS = 1_000_000_000L

        /**
         * Only the token changes with transport, choosing the BLE or the classic value.
         */
        private fun benchmarkAnnouncement(transport: BluetoothTransportOption) =
            DiscoveryAnnouncement(
                ByteArray(6),
                1,
                0,
                if (transport == BluetoothTransportOption.BLE_L2CAP) {
                    DISCOVERY_TOKEN_BLE
                } else {
                    DISCOVERY_TOKEN_CLASSIC
                },
                0,
                0
            )

        // Deterministic xorshift pattern shared by sender and receiver
        private fun benchmarkPayload(size: Int): ByteArray {
            // The seed restarts on every call, so a shorter payload is always a prefix of a longer
            // one, e.g. benchmarkPayload(4) equals the first 4 bytes of benchmarkPayload(8).
            var state = 0x1357_9BDF
            return ByteArray(size) {
                state = state xor (state shl 13)
                state = state xor (state ushr 17)
                state = state xor (state shl 5)
                // Each step keeps only the low 8 bits of the 32-bit state.
                state.toByte()
            }
        }
    }
}
