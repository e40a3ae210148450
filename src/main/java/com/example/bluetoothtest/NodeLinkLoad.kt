package com.example.bluetoothtest

import java.io.Closeable
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide, per-transport accounting of how loaded this node's links are. Links
 * register through [open] and count the bytes they move through their [Handle]; every
 * [WINDOW_MS] the counters are classified and the result is fed to [LinkCapacity].
 */
object NodeLinkLoad {

    private const val WINDOW_MS = 5000L

    /**
     * Streak state for one load kind, cleared whenever that kind stops being classified and when
     * the last link on any transport closes.
     */
    private class Session {
        var healthyStreak = 0
        var previousHealthyKbps = 0
        var saturatedWindows = 0
        var saturatedMaxKbps = 0
    }

    private class TransportLoad {
        val bytes = AtomicLong()
        val sendLinks = AtomicInteger()
        val receiveLinks = AtomicInteger()
        val peakSendLinks = AtomicInteger()
        val peakReceiveLinks = AtomicInteger()
        /**
         * A set, so one handle reporting saturation several times counts once per window.
         */
        val saturatedHandles: MutableSet<Handle> = ConcurrentHashMap.newKeySet()
        val decisive = AtomicBoolean()
        val radioLimited = AtomicBoolean()
        val sessions = LinkLoadKind.entries.associateWith { Session() }

        fun counter(direction: LinkDirection): AtomicInteger =
            if (direction == LinkDirection.SEND) sendLinks else receiveLinks

        fun peak(direction: LinkDirection): AtomicInteger =
            if (direction == LinkDirection.SEND) peakSendLinks else peakReceiveLinks
    }

    private val loads = BluetoothTransportOption.entries.associateWith { TransportLoad() }
    private var executor: ScheduledExecutorService? = null
    private var lastWindowNs = 0L

    fun sendLinks(transport: BluetoothTransportOption): Int = loads.getValue(transport).sendLinks.get()
    fun receiveLinks(transport: BluetoothTransportOption): Int = loads.getValue(transport).receiveLinks.get()
    internal fun windowBytes(transport: BluetoothTransportOption): Long = loads.getValue(transport).bytes.get()

    /**
     * Registers a link on its own transport. The returned handle must be [Handle.close]d
     * when the link ends. The first registration starts the evaluation window; the last
     * release cancels it, so an idle transport costs nothing and holds no samples.
     */
    @Synchronized fun open(transport: BluetoothTransportOption, direction: LinkDirection): Handle {
        val load = loads.getValue(transport)
        val links = load.counter(direction).incrementAndGet()
        // Keeps the highest concurrent count since the last window, so a link opened and closed
        // between two evaluations still counts.
        load.peak(direction).accumulateAndGet(links) { current, next -> maxOf(current, next) }
        // Only the first registration while no window is running creates the scheduler. Later ones
        // join the running window.
        if (executor == null) {
            lastWindowNs = System.nanoTime()
            executor = Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "NodeLinkLoad").apply { isDaemon = true }
            }.also { scheduler ->
                scheduler.scheduleWithFixedDelay(::evaluate, WINDOW_MS, WINDOW_MS, TimeUnit.MILLISECONDS)
            }
        }
        return Handle(transport, direction)
    }

    class Handle internal constructor(
        private val transport: BluetoothTransportOption,
        private val direction: LinkDirection,
    ) : Closeable {
        /**
         * Makes close idempotent: a second close must not decrement the link counter again.
         */
        private val closed = AtomicBoolean()

        fun add(bytes: Int) {
            // Zero and negative values are dropped, including the -1 a bulk read returns at end of
            // stream.
            if (bytes > 0) loads.getValue(transport).bytes.addAndGet(bytes.toLong())
        }

        fun saturated() {
            loads.getValue(transport).saturatedHandles += this
        }

        /**
         * The peer's data was withdrawn because the link could not keep up: marks the
         * current window as decisive and this handle as saturated.
         */
        fun withdrawnForCongestion() {
            val load = loads.getValue(transport)
            load.decisive.set(true)
            load.saturatedHandles += this
        }

        /**
         * Like [withdrawnForCongestion], but also marks the current window as limited by
         * this node's own radio.
         */
        fun withdrawnForLocalCapacity() {
            loads.getValue(transport).radioLimited.set(true)
            withdrawnForCongestion()
        }

        fun countingInput(input: InputStream): InputStream = object : FilterInputStream(input) {
            // The single-byte read returns -1 at end of stream, which is not a byte.
            override fun read(): Int = super.read().also { if (it >= 0) add(1) }
            // Passes the read result straight to add, which ignores -1 and 0.
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
                super.read(buffer, offset, length).also(::add)
        }

        override fun close() {
            if (closed.compareAndSet(false, true)) release(transport, direction)
        }
    }

    @Synchronized private fun release(transport: BluetoothTransportOption, direction: LinkDirection) {
        loads.getValue(transport).counter(direction).decrementAndGet()
        // Checks every transport, not just this one, because one executor serves them all.
        if (loads.values.all { it.sendLinks.get() <= 0 && it.receiveLinks.get() <= 0 }) {
            // The measurement ends with the last link: the final window is evaluated and
            // all sessions are reset. The learned ceilings in LinkCapacity are kept.
            evaluate()
            // Runs after the direct evaluate above, so the partial last window is still classified
            // before scheduling stops.
            executor?.shutdownNow()
            executor = null
            loads.values.forEach { load -> load.sessions.values.forEach { resetSession(it) } }
        }
    }

    @Synchronized private fun evaluate() {
        val now = System.nanoTime()
        val seconds = (now - lastWindowNs) / 1_000_000_000.0
        lastWindowNs = now
        // Guards against a repeated evaluation at the same nanoTime, which would divide by zero.
        if (seconds <= 0) return
        for ((transport, load) in loads) {
            // Returns the window's peak and restarts it from the links still open, so they count
            // in the next window too.
            val sendLinks = load.peakSendLinks.getAndSet(load.sendLinks.get())
            val receiveLinks = load.peakReceiveLinks.getAndSet(load.receiveLinks.get())
            val bytesReceived = load.bytes.getAndSet(0)
            // Windows under 1 s report 0 kbps. For example, 625000 bytes over 5.0 s gives
            // 625000*8/5/1000 = 1000 kbps.
            val effectiveKbps = if (seconds < 1.0) 0 else (bytesReceived * 8 / seconds / 1000.0).toInt()
            val saturatedCount = load.saturatedHandles.size
            load.saturatedHandles.clear()
            val decisive = load.decisive.getAndSet(false)
            val senderRadioLimited = load.radioLimited.getAndSet(false)
            val (kind, state) = classifyLinkWindow(sendLinks, receiveLinks, saturatedCount, effectiveKbps, senderRadioLimited)
            // Every window must leave every session in a defined state: a kind that
            // was busy earlier but is idle now must not resume a streak measured
            // under conditions that no longer exist.
            if (kind == null) {
                load.sessions.values.forEach { resetSession(it) }
                continue
            }
            load.sessions.forEach { (other, stale) -> if (other != kind) resetSession(stale) }
            val session = load.sessions.getValue(kind)
            when (state) {
                LinkWindowState.SATURATED -> {
                    session.healthyStreak = 0
                    // A single decisive saturated window already reaches the threshold of 2 below.
                    session.saturatedWindows += if (decisive) 2 else 1
                    session.saturatedMaxKbps = maxOf(session.saturatedMaxKbps, effectiveKbps)
                    // Two qualifying evidence units, not two windows: a decisive
                    // window counts twice, any other saturated window once. The
                    // ceiling is the highest speed seen in the saturated run.
                    if (session.saturatedWindows >= 2 && session.saturatedMaxKbps > 0) {
                        LinkCapacity.recordCeiling(transport, kind, session.saturatedMaxKbps)
                    }
                }
                LinkWindowState.HEALTHY -> {
                    session.healthyStreak++
                    // From the second healthy window on, the lower of the last two
                    // window speeds is recorded.
                    val previous = session.previousHealthyKbps
                    session.previousHealthyKbps = effectiveKbps
                    // For example, healthy windows of 900 then 700 kbps record 700.
                    if (session.healthyStreak >= 2) LinkCapacity.recordHealthy(transport, kind, minOf(effectiveKbps, previous))
                }
                // Breaks the healthy streak but keeps the saturated count and its maximum.
                LinkWindowState.PEER_LIMITED, LinkWindowState.IDLE -> session.healthyStreak = 0
            }
        }
    }

    private fun resetSession(session: Session) {
        session.healthyStreak = 0
        session.previousHealthyKbps = 0
        session.saturatedWindows = 0
        session.saturatedMaxKbps = 0
    }
}
