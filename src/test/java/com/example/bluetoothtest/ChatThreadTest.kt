/*
 * Runs end-to-end tests of the chat screens. MainActivity and MessagesActivity work over this
 * phone's StoreForwardNode, which is planted into StoreForwardRuntime by reflection, while a
 * second node in its own temporary folder acts as the other phone. twoPhones gives both nodes one
 * at-rest key and makes each accept the other as a contact; reset clears the runtime, UI backend,
 * feature flag, test keystore and verification state. Traffic moves only when a test calls
 * exchange, which links the nodes over a loopback socket pair with encrypted record streams and
 * runs both link sessions at once, or in one test over a shadowed RFCOMM socket. await advances
 * the main looper while polling, so UI work posted there and background work can both finish
 * before assertions.
 */
package com.example.bluetoothtest

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The Chats tab and the thread on this phone (MainActivity over the app's runtime node), and a
 * second phone's node in its own folder, joined by an encrypted record link over loopback.
 */
@RunWith(RobolectricTestRunner::class)
class ChatThreadTest {
    /**
     * Each node gets its own folder under this rule, deleted after the test.
     */
    @get:Rule val folders = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val random = SecureRandom()
    /**
     * One random 32-byte key serves the at-rest cipher of both nodes and of SealedRecords.
     */
    private val key = ByteArray(32).also(random::nextBytes)
    private lateinit var own: StoreForwardNode
    /**
     * Kept as a field so the Bluetooth test's responder can prove the same identity that the other
     * node was opened with.
     */
    private val otherIdentity = KeyPairSigningIdentity(generateEcKeyPair())
    private lateinit var other: StoreForwardNode
    /**
     * The other node's id as text, the key used for thread lookups and for the UI's contact
     * entries.
     */
    private val otherHex get() = other.nodeId.toString()
    /**
     * Reflection on StoreForwardRuntime's node field; twoPhones sets it with a null receiver,
     * which Java reflection accepts only for a static field.
     */
    private val runtimeNode = StoreForwardRuntime::class.java.getDeclaredField("node").apply { isAccessible = true }

    /**
     * Sets the exchange cooldown to zero, since several tests run two exchanges in a row, and
     * turns read receipts on for both nodes.
     */
    private fun node(name: String, identity: SigningIdentity) = StoreForwardNode.open(
        root = folders.newFolder(name),
        identity = identity,
        mailbox = SoftwareMailboxKey(generateEcKeyPair()),
        cipher = AesGcmAtRestCipher { key },
        limits = StoreForwardLimits(exchangeCooldownMs = 0L),
        messagingV2 = MessagingV2Setup(MessagingV2Limits(readReceipts = true)),
    )

    @Before
    fun twoPhones() {
        // Global settings read by app code outside the nodes; SealedRecords gets a cipher over the
        // same key as the nodes.
        SealedRecords.cipher = { AesGcmAtRestCipher { key } }
        MessagingV2Feature.enabled = true
        // This phone's node has the app's identity, which its links prove in the handshake.
        TestAndroidKeyStore.install()
        own = node("own", AndroidNodeIdentityStore().getOrCreate())
        other = node("other", otherIdentity)
        // Each node accepts the other's card under a display name; openThread expects this to
        // yield exactly one conversation row.
        own.contacts.addAccepted(other.ownCard, "Bea")
        other.contacts.addAccepted(own.ownCard, "Al")
        // The runtime holds this phone's node as its open() would; the Keystore that seals its
        // identity there is not on the JVM.
        runtimeNode.set(null, own)
        // Ties the notifier to this phone's node; the notification tests depend on it.
        ConversationNotifier.install(app, own)
        val bea = ContactEntry(otherHex + "0".repeat(32), "Bea", 1L, false)
        // Delegates everything to CoreSecurityUi except the contact list and names, which report
        // only the other phone, with names keyed by the first 12 characters of otherHex.
        SecurityUiBackend.current = object : SecurityUi by CoreSecurityUi {
            override fun contacts(context: Context) = listOf(bea)
            override fun contactNames(context: Context) = mapOf(otherHex.take(12) to "Bea")
        }
    }

    @After
    fun reset() {
        // Clears the node planted by reflection along with the rest of the runtime.
        StoreForwardRuntime.clearForWipe()
        SecurityUiBackend.current = CoreSecurityUi
        MessagingV2Feature.enabled = false
        TestAndroidKeyStore.uninstall()
        IdentityVerification.clearForWipe()
    }

    /**
     * Each round advances the main looper by half a second of looper time, running tasks posted or
     * delayed there, and the short sleep lets background threads progress; the 30 s limit is
     * wall-clock time.
     */
    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out: $what")
    }

    /** Opens Chats and taps the one conversation. */
    private fun openThread(): MainActivity {
        // Builds MainActivity through setup and switches to Chats; the list is found by tag inside
        // the screen stack and clicked once its single row has loaded.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showTab(MainTab.CHATS)
        val list = activity.findViewById<View>(R.id.screenStack).findViewWithTag<ListView>("chats_list")
        await("the conversation row") { list.adapter?.count == 1 }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals(other.nodeId, activity.thread!!.peer)
        return activity
    }

    /**
     * Only the bubble items of the thread adapter's current list, as their models; other item
     * kinds are dropped.
     */
    private fun bubbles(activity: Activity) = (activity.findViewById<RecyclerView>(R.id.threadList).adapter as ThreadAdapter)
        .currentList.filterIsInstance<ThreadItem.Bubble>().map { it.model }

    /**
     * Two fresh 32-byte keys, one per direction: a writes with keyOut and reads with keyBack, b
     * the reverse, so each reader's key matches the other side's writer.
     */
    private fun exchange(a: StoreForwardNode, b: StoreForwardNode): Pair<StoreForwardSyncResult, StoreForwardSyncResult> {
        val keyOut = ByteArray(32).also(random::nextBytes)
        val keyBack = ByteArray(32).also(random::nextBytes)
        // Port 0 picks a free loopback port, with a backlog of one; the server socket closes after
        // its single accept, leaving the connected pair open.
        val (sa, sb) = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Socket(InetAddress.getLoopbackAddress(), server.localPort) to server.accept()
        }
        // The peer gets all-zero capabilities, and the reader accepts store-and-forward records.
        fun session(socket: Socket, peer: NodeId, out: ByteArray, back: ByteArray) = SecureBluetoothSession(
            peerNodeId = peer,
            peerCapabilities = NodeCapabilities(0, 0, 0, 0, 0),
            reader = SecureRecordReader(socket.getInputStream(), back).apply { acceptStoreForward = true },
            writer = SecureRecordWriter(socket.getOutputStream(), out),
        )
        var resultB: StoreForwardSyncResult? = null
        // b answers on its own thread because the two sessions wait on each other's records; a
        // runs as initiator on the test thread.
        val responder = thread {
            resultB = StoreForwardLinkSession(session(sb, a.nodeId, keyBack, keyOut), b, initiator = false, closeLink = { sb.close() }).run()
        }
        val resultA = StoreForwardLinkSession(session(sa, b.nodeId, keyOut, keyBack), a, initiator = true, closeLink = { sa.close() }).run()
        // Both sockets close once a returns and the responder has joined or 30 s have passed; if b
        // never finished, resultB is still null and the !! throws.
        responder.join(30_000)
        sa.close()
        sb.close()
        return resultA to resultB!!
    }

    @Test
    fun aMessageWrittenInTheThreadReachesTheOtherPhoneAndShowsDelivered() {
        val activity = openThread()
        activity.findViewById<EditText>(R.id.threadInput).setText("hello Bea")
        activity.findViewById<View>(R.id.threadAction).performClick()
        // The send completes later, so the test waits until the text is stored in this node's
        // thread before exchanging.
        await("the message queued") { own.v2!!.threads.forPeer(otherHex).isNotEmpty() }

        // Only the other node's result is checked: it must hold exactly one V2Message with the
        // typed text.
        val (_, atOther) = exchange(own, other)
        val got = atOther.completed.filterIsInstance<StoreForwardCompletion.V2Message>().single().message
        assertEquals("hello Bea", got.text)
        // await keeps idling the looper until the refreshed bubble shows DELIVERED.
        await("the delivered tick") { bubbles(activity).singleOrNull()?.state?.state == OwnMessageState.DELIVERED }
    }

    @Test
    fun aFilePickedInTheThreadArrivesWhole() {
        val activity = openThread()
        // 5000 bytes of a fixed pattern, compared byte for byte after the exchange.
        val bytes = ByteArray(5000) { (it * 31).toByte() }
        val picked = folders.newFile("notes.bin").apply { writeBytes(bytes) }
        activity.findViewById<View>(R.id.threadAttach).performClick()
        // The attach button opens a dialog whose file option starts an ACTION_OPEN_DOCUMENT
        // request; the test answers that request with a file Uri.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.attachFile).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        await("the file queued") { own.v2!!.threads.forPeer(otherHex).isNotEmpty() }

        val (_, atOther) = exchange(own, other)
        // The attachment's vault id locates the received bytes in the other node's vault.
        val file = atOther.completed.filterIsInstance<StoreForwardCompletion.V2Message>().single().message.attachment!!
        assertArrayEquals(bytes, other.v2!!.vault.read(file.vaultId!!, 0, bytes.size))
    }

    @Test
    fun aLargeFileWaitsForDownloadInTheThreadThenArrivesWhole() {
        // With an auto-download limit of zero the incoming file is not fetched, so after the first
        // exchange its card offers only DOWNLOAD.
        own.v2!!.autoDownloadMaxBytes = 0L
        val bytes = ByteArray(1_200_000) { (it % 251).toByte() }
        other.v2!!.sendFile(own.nodeId, { bytes.inputStream() }, bytes.size.toLong(), name = "big.bin")
        // After this exchange the file waits for approval; the second exchange, after the download
        // is approved, brings its bytes.
        exchange(other, own)
        val activity = openThread()
        await("the download button") { activity.findViewById<View>(R.id.msgCardActions)?.let { (it as ViewGroup).childCount > 0 } == true }
        val card = bubbles(activity).single().card!!
        assertEquals(listOf(CardAction.DOWNLOAD), card.actions)
        ((activity.findViewById<ViewGroup>(R.id.msgCardActions)).getChildAt(0)).performClick()
        // Clicking the card's first action must move the attachment to DOWNLOADING before the
        // second exchange.
        await("the download approved") { own.v2!!.threads.forPeer(otherHex).single().attachment!!.state == FileState.DOWNLOADING }

        exchange(other, own)
        val file = own.v2!!.threads.forPeer(otherHex).single().attachment!!
        assertArrayEquals(bytes, own.v2!!.vault.read(file.vaultId!!, 0, bytes.size))
        // Once the bytes are stored, the card offers SAVE.
        await("the stored card") { CardAction.SAVE in bubbles(activity).single().card!!.actions }
    }

    @Test
    fun aReceivedMessageRaisesANotificationThatMarkReadClears() {
        // POST_NOTIFICATIONS is granted so the notifier may post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        other.v2!!.sendText(own.nodeId, "are you there?")
        exchange(other, own)
        val message = own.v2!!.threads.forPeer(otherHex).single()
        val manager = app.getSystemService(NotificationManager::class.java)
        // Notifications are matched by a tag derived from the conversation of the two node ids.
        val tag = ConversationRoute.tag(ConversationRoute.conversationHex(own.nodeId, other.nodeId))
        await("the notification") { manager.activeNotifications.any { it.tag == tag } }

        // The notification carries exactly one action; its PendingIntent's saved intent is handed
        // straight to the receiver.
        val markRead = manager.activeNotifications.single { it.tag == tag }.notification.actions.single()
        MessageNotificationReceiver().onReceive(app, shadowOf(markRead.actionIntent).savedIntent)
        // The message is already read when onReceive returns, while the notification itself is
        // only removed later.
        assertTrue(own.v2!!.threads.get(message.id)!!.read)
        // The entry is re-derived on the notifier's serial worker, after the refresh queued there.
        await("the notification cleared") { manager.activeNotifications.none { it.tag == tag } }
    }

    @Test
    fun tappingAMessageNotificationOpensItsThreadAndClearsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        other.v2!!.sendText(own.nodeId, "look at this")
        exchange(other, own)
        val manager = app.getSystemService(NotificationManager::class.java)
        val tag = ConversationRoute.tag(ConversationRoute.conversationHex(own.nodeId, other.nodeId))
        await("the notification") { manager.activeNotifications.any { it.tag == tag } }

        // The content intent's saved intent launches MainActivity, which must open the other
        // node's thread, mark it read and clear the notification.
        val tap = shadowOf(manager.activeNotifications.single { it.tag == tag }.notification.contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals(other.nodeId, activity.thread?.peer)
        await("read and cleared") { own.v2!!.threads.forPeer(otherHex).single().read && manager.activeNotifications.none { it.tag == tag } }
    }

    @Test
    fun aMessageDeletedBeforeTheMeetingNeverLeaves() {
        val activity = openThread()
        // Sent straight through the node, so the open thread is refreshed by hand to show the
        // bubble.
        own.v2!!.sendText(other.nodeId, "oops")
        activity.thread!!.refresh()
        await("the bubble") { activity.findViewById<RecyclerView>(R.id.threadList).findViewById<View>(R.id.msgBubble) != null }
        // A long press opens a confirmation dialog, and its positive button deletes the message.
        activity.findViewById<RecyclerView>(R.id.threadList).findViewById<View>(R.id.msgBubble).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The message must be gone from both the store and the shown bubbles before the exchange.
        await("the message deleted") { own.v2!!.threads.forPeer(otherHex).isEmpty() && bubbles(activity).isEmpty() }

        val (_, atOther) = exchange(own, other)
        // The exchange carries no V2Message, so the deleted text never leaves this phone.
        assertTrue(atOther.completed.none { it is StoreForwardCompletion.V2Message })
    }

    @Test
    fun theOlderMessagesScreenSendsATextAndShowsItHandedOver() {
        // Text sent from MessagesActivity arrives as an Opened completion, not as a V2Message.
        val activity = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.messagesInput).setText("plain hello")
        activity.findViewById<View>(R.id.messagesSend).performClick()

        val (_, atOther) = exchange(own, other)
        val opened = atOther.completed.filterIsInstance<StoreForwardCompletion.Opened>().single()
        assertEquals("plain hello", String(opened.message.message.body))
        // After refresh, the header of the first sent entry ends with the handed-over status
        // string.
        activity.refresh()
        val sent = activity.findViewById<LinearLayout>(R.id.messagesSent).getChildAt(0)
        assertTrue(sent.findViewById<TextView>(R.id.messageHeader).text.endsWith(app.getString(R.string.messages_status_handed)))
    }

    @Test
    fun aMessageTypedInTheOpenThreadWhileThePeerIsNearGoesAtOnce() {
        // A bonded classic device and the connect permission let the open thread dial the other
        // phone.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val bea = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02").also { shadowOf(it).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC) }
        shadowOf(adapter).setBondedDevices(setOf(bea))
        // Bea's phone answers the link the open thread dials, as its call listener does, with a chat session.
        val far = shadowOf(bea.createRfcommSocketToServiceRecord(ClassicTransport.APP_SERVICE.serviceUuid))
        // A daemon thread, so a link that never ends cannot keep the test JVM running.
        thread(isDaemon = true) {
            val session = SecureBluetoothHandshake.respond(
                far.outputStreamSink, far.inputStreamFeeder, otherIdentity,
                LocalNodeCapabilities.forTransport(BluetoothTransportOption.CLASSIC_RFCOMM),
            )
            // The first record is read before store-and-forward records are enabled, then handed
            // to the session so it is not lost.
            val first = readFirstRecordForStoreForwardDispatch(session)
            session.reader.acceptStoreForward = true
            StoreForwardLinkSession(session, other, initiator = false, closeLink = {}, firstRecord = first, chatCapable = true).run()
        }
        val activity = openThread()
        // Opening the thread dials the device, and the chat session must be up before typing.
        await("the chat with Bea") { own.chatSessionActive(other.nodeId) }

        activity.findViewById<EditText>(R.id.threadInput).setText("are you near?")
        activity.findViewById<View>(R.id.threadAction).performClick()
        // No exchange is called: the text reaches the other node over the live chat session, and
        // the screen stays on Chats.
        await("the message at Bea's") { other.v2!!.threads.forPeer(own.nodeId.toString()).any { it.text == "are you near?" } }
        assertEquals(MainTab.CHATS, activity.currentTab)
        bea.createRfcommSocketToServiceRecord(ClassicTransport.APP_SERVICE.serviceUuid).close()
    }

    @Test
    fun theChatsBadgeCountsAMessageThatArrivesOnAnotherTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.mainNav)
        // The app starts on LIVE with no badge on the Chats item.
        assertEquals(MainTab.LIVE, activity.currentTab)
        assertEquals(null, nav.getBadge(R.id.navChats))
        other.v2!!.sendText(own.nodeId, "while you watch")
        exchange(other, own)
        // The badge must count 1 after a message arrives while another tab is shown.
        await("the badge") { nav.getBadge(R.id.navChats)?.number == 1 }
    }

    @Test
    fun aContactVerifiedOnThisPhoneShowsVerifiedInItsOpenThread() {
        // Bea's card came at a meeting and waits: she is not verified yet.
        own.removeContact(other.nodeId)
        own.contacts.offerFromLink(other.ownCard, other.nodeId)
        // Verification state goes to a real VerifiedContactStore in a new folder, sealed with the
        // shared key, and the node reads it through a VerifiedStoreDirectory; the UI backend is
        // CoreSecurityUi again.
        val store = VerifiedContactStore(File(folders.newFolder("verified"), IdentityVerification.FILE), AesGcmAtRestCipher { key })
        IdentityVerification.install(store) { AndroidNodeIdentityStore().getOrCreate() }
        own.verifiedDirectory = VerifiedStoreDirectory(store)
        SecurityUiBackend.current = CoreSecurityUi
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.openThread(otherHex)
        val input = activity.findViewById<EditText>(R.id.threadInput)
        // Both must be false: no verified mark is shown and the input is disabled.
        assertFalse(activity.findViewById<View>(R.id.threadVerified).isShown || input.isEnabled)

        // The fingerprint's node id is admitted with its public key before markVerified is called
        // with the fingerprint's hex.
        val fingerprint = IdentityFingerprint.fromPublicKey(otherIdentity.publicKeyEncoded)
        PeerIdentityGate.admit(fingerprint.nodeId, otherIdentity.publicKeyEncoded)
        assertEquals(MarkVerifiedOutcome.VERIFIED, CoreSecurityUi.markVerified(app, otherHex, fingerprint.hex, "Bea", false, true))
        // The open thread must pick up the change without reopening, and it shows the contact's
        // name.
        await("verified in the thread") { activity.findViewById<View>(R.id.threadVerified).isShown && input.isEnabled }
        assertEquals("Bea", activity.findViewById<TextView>(R.id.threadName).text.toString())
    }
}
