/*
 * Drives the store-and-forward messages screen from a StoreForwardNode. onCreate obtains the node
 * and the inbox-seen mark, then refresh rebuilds every list from the node's contacts, archive and
 * store, plus the outbox ledger when it opens. send queues a text bundle, and accepting or
 * ignoring a contact card changes the contact list; both then call refresh. onPause writes the
 * seen mark that the next refresh compares receive times against to decide which rows are unread.
 */
package com.example.bluetoothtest

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import java.io.File

/**
 * The older store-and-forward messages screen (activity_messages), for when messages are on
 * without Messaging v2: write a text to a contact, the inbox with what is new since the last
 * visit, what was sent with its delivery status, and the contact cards that came over a link.
 */
class MessagesActivity : AppCompatActivity() {
    private lateinit var node: StoreForwardNode
    private lateinit var seen: InboxSeenStore
    /**
     * Holds the accepted contacts in spinner order. refresh rebuilds this list and the spinner
     * together, so a spinner position indexes it directly.
     */
    private var contacts: List<StoreForwardContact> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the node cannot be had, the screen shows a toast and finishes before setContentView.
        // A finish from onCreate goes straight to onDestroy, so onPause never reads the unset
        // node.
        node = runCatching { StoreForwardRuntime.node(this) }.getOrElse {
            Toast.makeText(this, R.string.messages_could_not_start, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        setContentView(R.layout.activity_messages)
        seen = InboxSeenStore(File(StoreForwardRuntime.root(this), "inbox-seen"))
        findViewById<View>(R.id.messagesBackButton).setOnClickListener { finish() }
        findViewById<View>(R.id.messagesSend).setOnClickListener { send() }
        // Runs only after node and seen are set, because refresh reads both.
        refresh()
    }

    /**
     * The receivedMs of the first entry on the inbox's first page becomes the mark. The next
     * refresh counts only entries received after it as unread.
     */
    override fun onPause() {
        super.onPause()
        // What was shown counts as seen: it loses its unread dot on the next visit.
        node.archive.page(0, 1, MessageDirection.IN).firstOrNull()?.let { seen.write(it.receivedMs) }
    }

    private fun send() {
        val input = findViewById<EditText>(R.id.messagesInput)
        val body = input.text.toString().trim()
        // With nothing selected the spinner reports -1 (INVALID_POSITION), which getOrNull turns
        // into null just like an out-of-range index.
        val to = contacts.getOrNull(findViewById<Spinner>(R.id.messagesContactSpinner).selectedItemPosition)
        if (body.isEmpty() || to == null) {
            toast(getString(R.string.messages_write_something))
            return
        }
        // The text is queued as a TEXT bundle whose conversation id comes from both node ids. If
        // send throws, the input is left as typed so it can be sent again.
        val sent = runCatching {
            node.send(to.nodeId, BundleMessage(
                MessageKind.TEXT, System.currentTimeMillis(), ConversationIds.of(node.nodeId, to.nodeId), null,
                "text/plain", body.toByteArray(Charsets.UTF_8),
            ))
        }
        if (sent.isSuccess) {
            input.setText("")
            node.notifyNewBundles()
        }
        // A failure shows the exception's own message when it has one, and the generic not-sent
        // text otherwise.
        toast(sent.fold({ getString(R.string.messages_queued, to.label) }, { it.message ?: getString(R.string.messages_not_sent) }))
        refresh()
    }

    /** Redraws the contact picker, the cards offered, the inbox and the sent list. */
    internal fun refresh() {
        contacts = node.contacts.accepted()
        // A new adapter is set on every refresh, which resets the spinner's selection.
        findViewById<Spinner>(R.id.messagesContactSpinner).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, contacts.map { it.label })
        findViewById<View>(R.id.messagesSend).isEnabled = contacts.isNotEmpty()
        // Peers with no accepted contact are shown by the first 12 characters of their node id.
        val names = contacts.associate { it.nodeId.toString() to it.label }
        val inbox = findViewById<LinearLayout>(R.id.messagesInbox).apply { removeAllViews() }
        // Pending cards are listed at the top of the inbox, ahead of received messages.
        for (card in node.contacts.all().filter { it.state == ContactState.PENDING }) inbox.addView(cardRow(card))
        val lastSeen = seen.read()
        // Only the first PAGE received entries are listed, and unread is counted among them only.
        // With a mark of 1000, entries received at 900 and 1200 give one unread.
        val received = node.archive.page(0, PAGE, MessageDirection.IN)
        for (m in received) {
            inbox.addView(row(getString(R.string.messages_row_from, names[m.peerNode] ?: m.peerNode.take(12), time(m.receivedMs)), m, m.receivedMs > lastSeen))
        }
        val unread = received.count { it.receivedMs > lastSeen }
        findViewById<TextView>(R.id.messagesInboxHeader).text =
            if (unread > 0) getString(R.string.messages_section_inbox_unread, unread) else getString(R.string.messages_section_inbox)
        // The empty text appears only when there are neither pending cards nor received messages.
        if (inbox.childCount == 0) inbox.addView(empty(R.string.messages_inbox_empty))
        // Without a ledger, each outgoing message counts zero attempts and not carried.
        val ledger = runCatching { StoreForwardRuntime.outboxLedger(this) }.getOrNull()
        val maxAttempts = AutoSyncPolicy().maxAttempts
        val sentList = findViewById<LinearLayout>(R.id.messagesSent).apply { removeAllViews() }
        for (m in node.archive.page(0, PAGE, MessageDirection.OUT)) {
            val state = node.store[m.bundleIdHex]?.state
            val attempts = ledger?.attempts(m.bundleIdHex) ?: 0
            // An automatic-sync status is worked out only for bundles still in the store. It is
            // then paired with the attempt count and combined with whether the store lists the
            // bundle as failed.
            val auto = state?.let { OutboxStatusRules.status(it, attempts, ledger?.carried(m.bundleIdHex) == true, maxAttempts) }
            val status = OutgoingMessageStatus.of(state, auto?.let { it to attempts }, node.store.failed().containsKey(m.bundleIdHex), maxAttempts)
            // The status string's arguments are spread into getString as format arguments and
            // appended after a middle dot.
            val header = getString(R.string.messages_row_to, names[m.peerNode] ?: m.peerNode.take(12), time(m.createdMs)) +
                " · " + getString(status.stringRes, *status.args.toTypedArray())
            sentList.addView(row(header, m, false))
        }
        if (sentList.childCount == 0) sentList.addView(empty(R.string.messages_sent_empty))
    }

    private fun row(header: String, m: ArchivedSummary, unread: Boolean): View =
        LayoutInflater.from(this).inflate(R.layout.item_message_row, null).apply {
            findViewById<TextView>(R.id.messageHeader).text = header
            // TEXT shows its preview, while VIDEO, RECEIPT and any other kind without its own
            // branch get the generic label.
            findViewById<TextView>(R.id.messageBody).text = when (m.kind) {
                MessageKind.TEXT -> m.preview
                MessageKind.PHOTO -> getString(R.string.messages_kind_photo)
                MessageKind.VOICE -> getString(R.string.messages_kind_voice)
                else -> getString(R.string.messages_kind_other)
            }
            findViewById<View>(R.id.messageUnreadDot).isVisible = unread
        }

    /** A contact card that came over a link: accepting it lets messages flow both ways. */
    private fun cardRow(card: StoreForwardContact): View =
        LayoutInflater.from(this).inflate(R.layout.item_message_card_row, null).apply {
            findViewById<TextView>(R.id.cardDescription).text = getString(R.string.messages_card_hint, card.label)
            findViewById<View>(R.id.cardAccept).setOnClickListener {
                // The contact is accepted first and only then are pending bundles from that node
                // opened. The refresh after that redraws the picker and the inbox.
                node.contacts.accept(card.nodeId, card.name)
                node.openPendingFrom(card.nodeId)
                toast(getString(R.string.messages_accept_opened))
                refresh()
            }
            findViewById<View>(R.id.cardIgnore).setOnClickListener {
                // Ignoring a card removes that contact outright.
                node.contacts.remove(card.nodeId)
                refresh()
            }
        }

    private fun empty(text: Int) = TextView(this).apply { setText(text) }

    private fun time(ms: Long): String = DateUtils.formatDateTime(this, ms, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE)

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private companion object {
        // The most entries read per direction on each redraw.
        const val PAGE = 50
    }
}
