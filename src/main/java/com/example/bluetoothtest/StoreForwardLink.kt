package com.example.bluetoothtest

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread

/**
 * Reads the first record of a session with store-forward records temporarily
 * accepted, then switches the reader back to rejecting them.
 */
internal fun readFirstRecordForStoreForwardDispatch(link: SecureBluetoothSession): SecureRecord {
    link.reader.acceptStoreForward = true
    try {
        return link.reader.read()
    } finally {
        // Reset in finally so a failed read cannot leave store-forward acceptance on.
        link.reader.acceptStoreForward = false
    }
}

/**
 * Runs store-and-forward exchanges over the app's RFCOMM links: [autoSync] dials a nearby phone
 * when the [StoreForwardAutoSyncScheduler] says so, [chatDial] the open thread's peer when the chat
 * controller says so, and [accept] runs one on an accepted link
 * whose first record is a store-forward record. Each link runs one
 * [StoreForwardLinkSession]; its result goes to the chat controller.
 */
internal object StoreForwardLink {
    private val policy = AutoSyncPolicy()

    @Volatile
    private var scheduler: StoreForwardAutoSyncScheduler? = null

    private fun capabilities() = LocalNodeCapabilities.forTransport(BluetoothTransportOption.CLASSIC_RFCOMM)

    /**
     * Auto-sync check for the nearby phone [key] (its address): when the scheduler starts a sync,
     * [connect] opens the link on a worker thread and the exchange runs over it.
     */
    fun autoSync(context: Context, key: String, callActive: Boolean, connect: () -> BluetoothSocket) {
        val node = runCatching { StoreForwardRuntime.node(context) }.getOrNull() ?: return
        val sync = scheduler ?: synchronized(this) {
            scheduler ?: StoreForwardAutoSyncScheduler(policy, StoreForwardAutoSyncScheduler.keyOf(node.nodeId))
                .also { scheduler = it }
        }
        val bundles = node.store.all()
        val reason = when {
            bundles.any { it.role == BundleRole.OWN && it.state == BundleState.QUEUED } -> AutoSyncReason.OUTBOX
            bundles.any { it.role == BundleRole.FOREIGN } -> AutoSyncReason.CARRIED
            policy.pullEnabled -> AutoSyncReason.PULL
            else -> null
        }
        val gate = AutoSyncGate(
            onCallScreen = true, endpointIdle = !callActive, callActive = callActive, liveMedia = false,
            exchangeRunning = false, userSelectionPending = false, thermalBlocked = false,
        )
        val now = SystemClock.elapsedRealtime()
        if (sync.decide(key, now, reason, gate.blockedBy()) !is AutoSyncDecision.Start) return
        sync.begin(key, now)
        thread(name = "StoreForwardAutoSync", isDaemon = true) {
            val socket = runCatching(connect).getOrElse {
                sync.onConnectFailed(key, SystemClock.elapsedRealtime())
                return@thread
            }
            val result = runCatching { dial(socket.inputStream, socket.outputStream, socket, node) }
            val outcome = result.getOrNull()?.outcome ?: StoreForwardSyncOutcome.FAILED
            val progressed = result.getOrNull()?.let(StoreForwardAutoSyncScheduler::progressed) == true
            sync.onResult(key, SystemClock.elapsedRealtime(), outcome, progressed)
        }
    }

    /**
     * Chat dial for [peer], whose thread is open: when [chat] rules [ChatDial.Start], the nearby
     * phones ([connects], one link opener each) are tried in turn on a worker thread until one proves
     * in the secure handshake to be [peer]; the exchange runs over that link and its result goes to
     * [chat]. None that is [peer] counts as a failed connect.
     */
    fun chatDial(context: Context, chat: ChatSessionController, peer: NodeId, callActive: Boolean, connects: List<() -> BluetoothSocket>) {
        val node = runCatching { StoreForwardRuntime.node(context) }.getOrNull() ?: return
        val gate = ChatGate(callActive = callActive, exchangeRunning = node.exchangeRunning(peer))
        if (connects.isEmpty() || chat.dialDecision(peer, gate) != ChatDial.Start) return
        chat.onDialStarted(peer)
        thread(name = "StoreForwardChatDial", isDaemon = true) {
            for (connect in connects) {
                val socket = runCatching(connect).getOrNull() ?: continue
                val session = runCatching {
                    SecureBluetoothHandshake.initiate(socket.inputStream, socket.outputStream, AndroidNodeIdentityStore().getOrCreate(), capabilities())
                }.getOrNull()
                if (session?.peerNodeId == peer) {
                    runCatching { exchange(session, node, socket, null) }
                        .onFailure { chat.onConnectFailed(peer) }
                    return@thread
                }
                runCatching { socket.close() }
            }
            chat.onConnectFailed(peer)
        }
    }

    /** Dials one exchange over a fresh link ([link] owns [input] and [output]) and returns its result. */
    fun dial(
        input: InputStream,
        output: OutputStream,
        link: Closeable,
        node: StoreForwardNode,
        identity: SigningIdentity = AndroidNodeIdentityStore().getOrCreate(),
    ): StoreForwardSyncResult =
        exchange(
            runCatching { SecureBluetoothHandshake.initiate(input, output, identity, capabilities()) }
                .onFailure { runCatching { link.close() } }
                .getOrThrow(),
            node, link, null,
        )

    /**
     * An accepted app link whose secure session ([link] owns it) opened with the store-forward
     * [record] that the call listener's dispatch read: the message exchange runs here.
     */
    fun accept(
        context: Context,
        session: SecureBluetoothSession,
        link: Closeable,
        record: SecureRecord,
        node: () -> StoreForwardNode = { StoreForwardRuntime.node(context) },
    ): StoreForwardSyncResult = exchange(session, node(), link, record)

    private fun exchange(
        session: SecureBluetoothSession,
        node: StoreForwardNode,
        link: Closeable,
        firstRecord: SecureRecord?,
    ): StoreForwardSyncResult {
        val initiator = firstRecord == null
        val chat = StoreForwardRuntime.chatIfCreated()
        // The dispatcher's first read switched acceptance off again; the session reads
        // STORE_FORWARD records until it ends.
        session.reader.acceptStoreForward = true
        val result = try {
            StoreForwardLinkSession(
                session, node, initiator,
                closeLink = { runCatching { link.close() } },
                log = { Log.i("BluetoothVideo", it) },
                firstRecord = firstRecord,
                transportLabel = BluetoothTransportOption.CLASSIC_RFCOMM.shortLabel,
                chatCapable = chat?.chatCapable(session.peerNodeId, dialer = initiator) == true,
            ).run()
        } finally {
            runCatching { link.close() }
        }
        chat?.onExchangeResult(result)
        Log.i("BluetoothVideo", "store_forward: ${storeForwardSyncMessage(result)}")
        return result
    }
}
