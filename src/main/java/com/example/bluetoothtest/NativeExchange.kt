/*
 * Runs one generation of a Wi-Fi Aware data path. start() acquires the link, and onAttached
 * requests the NDP as initiator or responder and then wipes the PMK. onDataPathReady checks the
 * band, then either connects (initiator) or listens under a 5.5 s accept timer (responder), and
 * the first socket goes to onConnected. The closed flag lets only one of fail and closeConnection
 * run, exactly once. fail reports onFailed then onClosed, while closeConnection reports onClosed
 * on the WifiRadio handler. After handOff, link loss is reported through onLost.
 */
package com.example.bluetoothtest

import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeDiscoverySession
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wi-Fi Aware のデータパスを一世代分確立し、接続済みソケットを呼び出し側へ渡す。
 * initiator は subscribe セッション、responder は publish セッションで NDP を要求する。
 */
internal class NativeExchange(
    val gen: Long,
    private val initiator: Boolean,
    private val peerHandle: Any,
    private val publishSession: PublishDiscoverySession?,
    private val subscribeSession: SubscribeDiscoverySession?,
    private var pmk: ByteArray?,
    private val callbacks: Callbacks,
    /** データパス情報にポートが無い時に使う接続先ポート（0=不明） */
    private val answerPort: Int,
) : AwareLinkEventsAdapter() {
    /**
     * Every callback receives this exchange's gen.
     */
    interface Callbacks {
        fun onArmed(gen: Long, port: Int)
        fun onConnected(gen: Long, socket: Socket, info: AwareDataPathInfo)
        fun onFailed(gen: Long, reason: String)
        fun onLost(gen: Long)
        fun onClosed(gen: Long)
    }

    /**
     * Must be assigned before start() or any link callback, since lateinit throws if read while
     * unset.
     */
    lateinit var link: AwareLink

    @Volatile
    var admitted: Boolean = false

    /**
     * Set once by fail or closeConnection; afterwards attach, data-path and socket events are
     * ignored.
     */
    private val closed = AtomicBoolean(false)
    private val timerTag = "a8-exchange-$gen"
    // この gen の NDP 所有者名
    val ndpOwner = "native-$gen"
    private var info: AwareDataPathInfo? = null
    /**
     * Random port chosen in onAttached, used both for the responder request and for listen.
     */
    private var responderPort = 0

    @Volatile
    private var socket: Socket? = null

    fun start() {
        link.acquire()
    }

    fun hasSocket() = socket != null

    fun markSocket(socket: Socket) {
        this.socket = socket
    }

    fun cancel(reason: String) {
        // Has no effect once a socket is held, so a connected exchange ends only through
        // closeConnection.
        if (closed.get() || socket != null) return
        fail(reason)
    }

    fun closeConnection() {
        if (!closed.compareAndSet(false, true)) return
        AwareSockets.close(socket)
        WifiRadio.releaseNdp(ndpOwner)
        WifiRadio.handler.post {
            // リンクの解放は WifiRadio のハンドラ上で行う
            link.close(reason = "connection_closed")
            callbacks.onClosed(gen)
        }
    }

    override fun onAttached(gen: Long) {
        if (closed.get()) return
        if (initiator) {
            link.adoptSessions(publish = null, subscribe = subscribeSession)
            val peer = link.peerFor(peerHandle)
            // The PMK is wiped right after the request, whether or not it succeeded.
            val ok = link.requestInitiator(peer, pmk ?: ByteArray(32), 12_000)
            wipePmk()
            if (!ok) fail("datapath_failed")
        } else {
            link.adoptSessions(publish = publishSession, subscribe = null)
            responderPort = AwarePorts.randomPort()
            val peer = link.peerFor(peerHandle)
            val ok = link.requestResponder(peer, pmk ?: ByteArray(32), responderPort, 12_000)
            wipePmk()
            // The port is reported through onArmed only when the responder request was accepted.
            if (!ok) fail("datapath_failed") else callbacks.onArmed(gen, responderPort)
        }
    }

    override fun onAttachFailed(gen: Long, reason: AttachFailure) {
        fail("datapath_failed")
    }

    /**
     * データパス確立後、帯判定で拒否されなければ initiator は接続し、responder は待ち受ける。
     */
    override fun onDataPathReady(gen: Long, info: AwareDataPathInfo) {
        if (closed.get()) return
        val strict = WifiDebugArms.bandStrict()
        // 2.4GHz 単独ではなく、他の BT メディアがあるものとして判定する
        val judge = AwareBand.judge(info.channelsMhz, strict, false, true)
        WifiLog.emit(
            WifiLog.discovery(
                "native_band",
                "chMhz" to info.channelsMhz?.joinToString(","),
                "verdict" to judge.verdict.name.lowercase(),
                "strict" to strict,
                "alone24" to false,
                "otherBtMedia" to "assumed",
                "band" to judge.rule.log,
            )
        )
        // A refusal ends the exchange before any connect or listen.
        NativeBandRule.refusal(judge.verdict)?.let { reason ->
            fail(reason)
            return
        }
        if (initiator) {
            // A port of 0 means the platform supplied none, so answerPort is used instead; if that
            // is also 0, the log source is "none".
            val platform = info.port != 0
            val resolved = if (platform) info else info.copy(port = answerPort)
            WifiLog.emit(
                if (platform) {
                    WifiLog.discovery(
                        "native_port", "role" to "initiator",
                        "source" to "platform",
                        "match" to (info.port == answerPort),
                    )
                } else {
                    WifiLog.discovery(
                        "native_port", "role" to "initiator",
                        "source" to if (answerPort != 0) "mwa1" else "none",
                    )
                }
            )
            this.info = resolved
            link.connect(info = resolved, connectTimeoutMs = 5_000, windowMs = 5_000)
        } else {
            this.info = info
            link.listen(info = info, port = responderPort, maxAccepts = 1, windowMs = 5_000)
            WifiRadio.scheduler.cancel(timerTag)
            // Any earlier timer is cancelled first, and the timeout is 5.5 s, just past the 5 s
            // listen window; connected() cancels it.
            WifiRadio.scheduler.postDelayed(timerTag, 5_500L) { fail("accept_timeout") }
        }
    }
    override fun onConnected(gen: Long, socket: Socket, connectedAtNs: Long) = connected(socket)
    override fun onSocketAccepted(gen: Long, socket: Socket, ordinal: Int, acceptedAtNs: Long) =
        connected(socket)
    /**
     * A rejected socket is ignored, and the exchange keeps waiting for an accept or the timer.
     */
    override fun onSocketRejected(gen: Long, reason: String) = Unit
    override fun onNetworkUnavailable(gen: Long, elapsedMs: Long, timedOut: Boolean) = fail("datapath_failed")
    override fun onNetworkLost(gen: Long) = fail("datapath_lost")
    override fun onAwareDown(gen: Long, reason: AwareDownReason) = fail("datapath_lost")
    override fun onConnectFailed(gen: Long, reason: String, refusedOnly: Boolean) = fail("connect_failed")
    override fun onServerFailed(gen: Long, reason: String) = fail("datapath_failed")

    private fun connected(sock: Socket) {
        // A socket that arrives after closing is closed rather than handed on.
        if (closed.get()) return AwareSockets.close(sock)
        // info is null only if onDataPathReady never stored it.
        val nativeInfo = info ?: run {
            AwareSockets.close(sock)
            fail("datapath_failed")
            return
        }
        // 受け付けタイマーを止め、以後のリンク喪失は onLost で通知する
        WifiRadio.scheduler.cancel(timerTag)
        link.handOff { callbacks.onLost(gen) }
        socket = sock
        callbacks.onConnected(gen, sock, nativeInfo)
    }

    private fun fail(reason: String) {
        // Only the first call to fail or closeConnection gets past this check.
        if (!closed.compareAndSet(false, true)) return
        WifiRadio.scheduler.cancel(timerTag)
        link.close(reason)
        WifiRadio.releaseNdp(ndpOwner)
        wipePmk()
        // onFailed always comes before onClosed.
        callbacks.onFailed(gen, reason)
        callbacks.onClosed(gen)
    }

    private fun wipePmk() {
        // Zeroes the key bytes before dropping the reference.
        pmk?.fill(0)
        pmk = null
    }
}
