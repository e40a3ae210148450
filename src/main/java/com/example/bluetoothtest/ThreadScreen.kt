/*
 * Shows one peer's conversation as a full-size view laid over a parent, built from the messaging
 * engine's thread store and the conversation index, and sends text, picked files and voice notes
 * through that engine. show must come first: it attaches the view, adds the back callback and
 * completion listener, notes the first unread message and starts a two-second tick, and close
 * undoes each of these once and shuts the worker down. Every refresh rebuilds the whole row list
 * (day headers, unread marker, bubbles) and rebinds the header and composer. Blocking work goes to
 * one worker thread, and its outcome is posted back to the main thread, which toasts a failure and
 * refreshes.
 */
package com.example.bluetoothtest

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import java.util.concurrent.Executors

/**
 * The message thread of one conversation (view_thread), laid over the activity's content: the
 * messages with their delivery ticks and file cards, the composer (text, attachments, hold-to-record
 * voice notes), and the conversation sheet. Opening it marks the incoming messages read.
 */
class ThreadScreen(
    private val activity: AppCompatActivity,
    private val node: StoreForwardNode,
    val peer: NodeId,
    private val onClosed: () -> Unit = {},
) {
    // requireNotNull throws IllegalArgumentException here when node.v2 is null, so a screen is
    // never built without the v2 engine.
    private val engine = requireNotNull(node.v2) { "Messaging v2 is off" }
    private val peerHex = peer.toString()
    // Grant scope for files opened or decoded from this thread; close revokes everything granted
    // under it in one call.
    private val scope = "thread:$peerHex"
    // Worker results, completions and ticks are posted through this handler so views are touched
    // only on the main thread.
    private val main = Handler(Looper.getMainLooper())
    // One thread runs the background jobs one at a time in submission order; as a daemon it does
    // not keep the process alive. close shuts it down.
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "mv2-thread").apply { isDaemon = true } }
    private val text = AndroidThreadText(activity)
    private val time = AndroidThreadTime.create(activity)
    // Inflated without a parent; show adds it to the parent and close removes it again.
    private val root: View = LayoutInflater.from(activity).inflate(R.layout.view_thread, null)
    private val list: RecyclerView = root.findViewById(R.id.threadList)
    private val input: EditText = root.findViewById(R.id.threadInput)
    private val action: ImageButton = root.findViewById(R.id.threadAction)
    private val progress: View = root.findViewById(R.id.threadProgress)
    // The four handlers are each given this screen; the density is passed for sizing rows.
    private val adapter = ThreadAdapter(
        activity, text, activity.resources.displayMetrics.density,
        CardActionHandler(this), RetryHandler(this), ToggleCaptionHandler(this), ConfirmDeleteHandler(this),
    )
    private val recorder = VoiceNoteRecorder(activity)
    // Enabled from creation, but it only takes effect once show adds it to the dispatcher; close
    // removes it.
    private val back = object : OnBackPressedCallback(true) { override fun handleOnBackPressed() = close() }
    // Completions of other peers are ignored; this peer's are posted to the main thread, so
    // refresh runs there whatever thread the node calls from.
    private val onCompletion: (NodeId, StoreForwardCompletion) -> Unit = { from, _ -> if (from == peer) main.post(::refresh) }
    // Every launcher made by register lands here so close can unregister them all.
    private val launchers = ArrayList<ActivityResultLauncher<*>>()

    /** The first unread incoming message when the thread opened; the unread marker goes above it. */
    private var firstUnread: String? = null
    // Guards refresh, tick, background and close against running before show or after close.
    private var open = false
    // Raw X of the press that started a voice note; the release's X is measured against it.
    private var pressX = 0f
    // Holds the message whose file is being saved while the document picker is open; the picker's
    // result clears it.
    private var pendingSave: ThreadMessage? = null

    // These use activityResultRegistry.register with an explicit key rather than
    // registerForActivityResult, so they can be made after the activity has started and must be
    // unregistered by hand. A cancelled pick returns null and sends nothing.
    private val pickMedia = register("media", ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let { sendPicked(it, SendMode.MEDIA) } }
    private val pickFile = register("file", ActivityResultContracts.OpenDocument()) { uri -> uri?.let { sendPicked(it, SendMode.FILE) } }
    // The result is null when the user backs out of the picker; then nothing is written, but
    // pendingSave is still cleared.
    private val saveFile = register("save", ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val message = pendingSave
        pendingSave = null
        if (uri != null && message != null) save(message, uri)
    }
    private val askMicrophone = register("mic", ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) toast(text.get("mv2_ui_voice_permission"))
    }
    // The attach sheet's "original" switch; each pick reads it when the pick returns, not when the
    // sheet was open.
    private var originalFiles = false

    // Keys take the form "thread.<name>.<peerHex>", so threads of different peers never share a
    // registry key.
    private fun <I, O> register(name: String, contract: androidx.activity.result.contract.ActivityResultContract<I, O>, done: (O) -> Unit) =
        activity.activityResultRegistry.register("thread.$name.$peerHex", contract, done).also { launchers += it }

    /** Lays the thread over [parent] (the activity's content by default) and marks it open. */
    fun show(parent: ViewGroup = activity.findViewById(android.R.id.content)) {
        parent.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // stackFromEnd keeps the newest messages at the bottom and the list filled from there.
        list.layoutManager = LinearLayoutManager(activity).apply { stackFromEnd = true }
        list.adapter = adapter
        root.findViewById<View>(R.id.threadBack).setOnClickListener { close() }
        root.findViewById<View>(R.id.threadMore).setOnClickListener { showInfo() }
        root.findViewById<View>(R.id.threadAttach).setOnClickListener { showAttach() }
        // Each edit rebinds the action button so it flips between send and microphone as the text
        // becomes empty or not.
        input.doAfterTextChanged { bindAction() }
        bindAction()
        // A callback added later is asked first, so back closes this thread before any earlier
        // handler sees it.
        activity.onBackPressedDispatcher.addCallback(back)
        node.addCompletionListener(onCompletion)
        // An open thread holds back its conversation's notifications and keeps its chat session wanted.
        StoreForwardRuntime.chat(activity)?.presence?.threadOpened(peer)
        // Read before the first refresh, which marks these messages read; taken afterwards the
        // marker would find nothing. The oldest by displayMs wins, and it is null when nothing is
        // unread.
        firstUnread = engine.threads.forPeer(peerHex).filter { it.direction == MessageDirection.IN && !it.read }
            .minByOrNull { it.displayMs }?.id
        open = true
        refresh()
        // Starts the repeating tick, which reposts itself only while open.
        main.postDelayed(tick, TICK_MS)
    }

    /** Leaves the thread: its views go, its pickers and grants are released. */
    fun close() {
        // A second close, or one before show, does nothing.
        if (!open) return
        open = false
        main.removeCallbacks(tick)
        // A note still being recorded is dropped, not sent.
        if (recorder.recording) recorder.finish(keep = false)
        node.removeCompletionListener(onCompletion)
        StoreForwardRuntime.chatIfCreated()?.presence?.threadClosed(peer)
        back.remove()
        // The registry keys include this peer, so a later thread of the same peer can register
        // them again.
        launchers.forEach { it.unregister() }
        MessagingV2Opens.revokeScope(activity, scope)
        (root.parent as? ViewGroup)?.removeView(root)
        // shutdown lets queued jobs finish; their posted results then find open false, so the
        // refresh they call returns at once.
        worker.shutdown()
        // Called last, after every listener and view is gone.
        onClosed()
    }

    // Reposts itself every TICK_MS only while open; close also removes any pending post.
    private val tick: Runnable = Runnable {
        // Delivery ticks and transfer states change without a completion of this peer.
        if (open) { refresh(); main.postDelayed(tick, TICK_MS) }
    }

    /** Rebuilds the rows from the thread store and marks what is shown read. */
    internal fun refresh() {
        // Completion posts and worker results can arrive after close; they stop here.
        if (!open) return
        val contact = node.contacts.get(peer)
        // The app's contact (the Contacts tab's verified store) names the thread even before the
        // first meeting brings their card to the message contact book.
        val saved = runCatching { SecurityUiBackend.current.contacts(activity) }.getOrDefault(emptyList())
            .firstOrNull { it.nodeIdHex == peerHex }
        // The saved contact's title wins over the message contact's label; with both null or blank
        // the title is the first 12 hex characters of the peer id.
        val name = ThreadNaming.title(peerHex, saved?.title ?: contact?.label)
        root.findViewById<TextView>(R.id.threadName).text = name
        // The badge shows if any one of the three sources knows this peer as verified.
        root.findViewById<View>(R.id.threadVerified).isVisible = saved != null || contact?.source == ContactSource.VERIFIED ||
            node.verifiedDirectory?.isVerifiedNode(peer) == true
        // Read once, used both for the header line and for every bubble's card.
        val nearby = node.exchangeRunning(peer)
        root.findViewById<TextView>(R.id.threadState).apply {
            isVisible = nearby
            text = this@ThreadScreen.text.get("mv2_ui_nearby_now")
        }
        // A saved contact without a card yet waits for it, rather than being nobody's.
        val link = engine.linkState(peer)
        // Only the NOT_A_CONTACT state is overridden, and only when the contacts store has this
        // peer.
        bindComposer(composer(if (link == ConversationLinkState.NOT_A_CONTACT && saved != null) ConversationLinkState.CARD_PENDING else link))
        val messages = engine.threads.forPeer(peerHex)
        // The messages shown are read: each one queues its read receipt, and the notification goes.
        val unread = messages.filter { it.direction == MessageDirection.IN && !it.read }
        // A thread laid over a paused activity marks nothing read and leaves the notification; the
        // next refresh after resuming does it.
        if (unread.isNotEmpty() && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // Each mark is wrapped separately, so one failure does not stop the others.
            unread.forEach { runCatching { engine.markRead(it.id) } }
            ConversationNotifier.opened(activity, peerHex)
        }
        val items = ArrayList<ThreadItem>()
        // A Day header goes in whenever an entry's day key differs from the previous entry's, so
        // consecutive entries of one day share one header.
        var lastDay: String? = null
        for (entry in ConversationIndex(node).entries(peer)) {
            val day = time.dayKey(entry.sortMs)
            if (day != lastDay) { items += ThreadItem.Day(time.dayLabel(entry.sortMs, text)); lastDay = day }
            // The marker is placed by matching the entry key against the remembered message id, so
            // it stays put after those messages turn read.
            if (entry.key == firstUnread) items += ThreadItem.UnreadMarker
            // Legacy rows have no message id, so retry, card actions and delete all return early
            // for them.
            items += ThreadItem.Bubble(when (entry) {
                is ConversationEntry.V2 -> bubble(entry.message, name, nearby)
                is ConversationEntry.Legacy -> BubbleModel(
                    entry.key, null, entry.summary.direction == MessageDirection.IN, entry.summary.preview,
                    time.clock(entry.sortMs), null, null, null, legacy = true, canRetry = false, disappears = null,
                    sentAtMs = entry.summary.createdMs,
                )
            })
        }
        // The empty text shows only when there are no entries at all; a day header always comes
        // with a bubble.
        root.findViewById<View>(R.id.threadEmpty).isVisible = items.isEmpty()
        adapter.submitList(items)
    }

    // Builds one v2 bubble: delivery state only for outgoing messages, and a file card whose
    // actions depend on the stored bytes.
    private fun bubble(m: ThreadMessage, name: String, nearby: Boolean): BubbleModel {
        val own = m.direction == MessageDirection.OUT
        val state = if (own) ConversationRules.ownState(m, node.exchangeRunning(peer)) else null
        val att = m.attachment
        // File actions are worked out only once the file is STORED or COMPLETE in the vault;
        // before that actions stay null.
        val stored = att?.vaultId?.takeIf { att.state == FileState.STORED || att.state == FileState.COMPLETE }
        val actions = stored?.let { id ->
            runCatching { FileActionPolicy.forFile(FileSniffer.sniff(VaultSniffSource(engine.vault, id)), att.presentation, true) }
                .getOrNull()
        }
        // For a message with an attachment the bubble text is empty and the card carries the
        // content.
        return BubbleModel(
            key = m.id,
            messageId = m.id,
            incoming = !own,
            text = if (att == null) m.text else "",
            timeText = time.clock(m.displayMs),
            state = state?.let { TickRules.view(it, text) },
            stateCaption = state?.let { TickRules.caption(m, it, name, time, text) },
            card = AttachmentCards.build(m, state, CardInputs(actions, null, nearby), name, text),
            legacy = false,
            canRetry = state == OwnMessageState.NOT_SENT,
            disappears = m.disappearSeconds.takeIf { it > 0 }?.let { text.get(DisappearLabels.key(it)) },
            sentAtMs = m.createdMs,
        )
    }

    /** What the composer and the banner say for the conversation's [state]. */
    private fun composer(state: ConversationLinkState): ComposerModel {
        // Key of the "off" strings; READY and PEER_APP_OLDER keep the composer usable.
        val off = when (state) {
            ConversationLinkState.NOT_A_CONTACT -> "not_contact"
            ConversationLinkState.CARD_PENDING -> "card_pending"
            ConversationLinkState.KEYS_CHANGED -> "keys_changed"
            ConversationLinkState.READY, ConversationLinkState.PEER_APP_OLDER -> null
        }
        // An older peer app shows a banner while the composer stays enabled; the off states show
        // their own banner.
        val banner = when (state) {
            ConversationLinkState.READY -> null
            ConversationLinkState.PEER_APP_OLDER -> "peer_older"
            else -> off
        }
        // For KEYS_CHANGED: enabled false, hint "mv2_ui_composer_off_keys_changed", banner
        // "mv2_ui_banner_keys_changed"; READY gives the plain hint and no banner.
        return ComposerModel(
            enabled = off == null,
            hint = text.get(off?.let { "mv2_ui_composer_off_$it" } ?: "mv2_ui_composer_hint"),
            banner = banner?.let { BannerModel(text.get("mv2_ui_banner_$it"), emptyList()) },
        )
    }

    private fun bindComposer(model: ComposerModel) {
        input.isEnabled = model.enabled
        input.hint = model.hint
        action.isEnabled = model.enabled
        // Attach follows the composer, so no file can be sent in a state where text cannot.
        root.findViewById<View>(R.id.threadAttach).isEnabled = model.enabled
        root.findViewById<View>(R.id.threadBanner).isVisible = model.banner != null
        root.findViewById<TextView>(R.id.threadBannerText).text = model.banner?.text.orEmpty()
    }

    /** The action button sends while there is text, and records a voice note while held otherwise. */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindAction() {
        // Decided from the current text at each bind, so the listeners below are rebuilt on every
        // edit.
        val send = ComposerAction.forText(input.text) == ComposerAction.Action.SEND
        action.setImageResource(if (send) R.drawable.ic_send else R.drawable.ic_mic)
        action.contentDescription = text.get(if (send) "mv2_ui_send" else "mv2_ui_voice_hold")
        action.setOnClickListener { if (send) sendText() }
        // In send mode the touch listener is removed so the click fires; in mic mode onVoiceTouch
        // consumes every event, so the click never fires.
        action.setOnTouchListener(if (send) null else View.OnTouchListener { _, event -> onVoiceTouch(event) })
    }

    private fun sendText() {
        // Whitespace-only input sends nothing and is left in the field.
        val body = input.text.toString().trim()
        if (body.isEmpty()) return
        input.setText("")
        // The disappear timer is read on the main thread at send time, so a later change does not
        // touch this message.
        val seconds = engine.threadSettings.disappearSeconds(peerHex)
        background { engine.sendText(peer, body, disappearSeconds = seconds) }
    }

    /** Runs [work] off the main thread with the progress bar shown, then refreshes. */
    private fun background(work: () -> Unit) {
        // A dialog answered after the thread closed finds the worker gone.
        if (!open) return
        // Shown before the job is queued and hidden on the main thread when it ends, whatever the
        // outcome.
        progress.isVisible = true
        worker.execute {
            // runCatching catches every exception the job throws, so a failing send never reaches
            // the worker thread's handler.
            val failure = runCatching(work).exceptionOrNull()
            main.post {
                progress.isVisible = false
                // Quota and attach refusals get their own message; any other failure gets the
                // generic send-failed toast.
                when (failure) {
                    null -> Unit
                    is MessagingV2QuotaException -> toast(text.get("mv2_ui_send_full"))
                    is AttachException -> toast(failure.refusal.message)
                    else -> toast(text.get("mv2_ui_send_failed"))
                }
                // Runs on success and failure alike, so the rows show whatever state the job left.
                refresh()
            }
        }
    }

    private fun sendPicked(uri: Uri, mode: SendMode) {
        // The switch and the timer are read on the main thread before queueing, so later changes
        // do not affect this file.
        val original = originalFiles
        val seconds = engine.threadSettings.disappearSeconds(peerHex)
        background {
            // use closes the prepared attachment even when the send throws.
            AttachmentPreparer(activity).prepare(uri, mode, original).use {
                MessagingV2Attachments.send(engine, peer, it, disappearSeconds = seconds)
            }
        }
    }

    private fun onVoiceTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // A press first needs the microphone permission and no call holding it; only then does
            // recording start.
            MotionEvent.ACTION_DOWN -> {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // Recording does not start on this press; once permission is granted the user
                    // has to press again.
                    askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
                    return true
                }
                // A call holds the microphone: no note is recorded over it.
                if (VoiceNoteGate.blockedNow()) { toast(text.get("mv2_ui_voice_call")); return true }
                // Stored before start so the release can measure the slide from here.
                pressX = event.rawX
                // The toast shows only when start reports success. The lambda is posted to the
                // main thread and finishes the note as SEND.
                if (recorder.start { main.post { finishVoice(VoiceNoteGesture.Decision.SEND) } }) {
                    toast(text.get("mv2_ui_voice_recording"))
                }
            }
            // A release with nothing recording, such as after a refused start, is ignored.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (recorder.recording) {
                // Positive for a slide to the left: pressX 500, rawX 260, density 2 gives 120 dp.
                val slideDp = (pressX - event.rawX) / activity.resources.displayMetrics.density
                // A cancelled gesture always discards; otherwise the elapsed time and slide
                // decide.
                val decision = if (event.actionMasked == MotionEvent.ACTION_CANCEL) VoiceNoteGesture.Decision.CANCELLED
                else VoiceNoteGesture.pressDecision(recorder.elapsedMs(), slideDp)
                finishVoice(decision)
            }
        }
        // Always consumed, so the button keeps receiving the gesture up to the release.
        return true
    }

    private fun finishVoice(decision: VoiceNoteGesture.Decision) {
        // The file is kept only for SEND; a null result means there is no note, and nothing is
        // shown.
        val note = recorder.finish(keep = decision == VoiceNoteGesture.Decision.SEND) ?: return
        when (decision) {
            VoiceNoteGesture.Decision.CANCELLED -> toast(text.get("mv2_ui_voice_cancelled"))
            VoiceNoteGesture.Decision.TOO_SHORT -> toast(text.get("mv2_ui_voice_too_short"))
            VoiceNoteGesture.Decision.SEND -> {
                // As for text, the timer is read now, before the note goes to the worker.
                val seconds = engine.threadSettings.disappearSeconds(peerHex)
                background {
                    // use closes the prepared voice attachment even if the send throws.
                    AttachmentPreparer(activity).prepareVoice(note.first, note.second).use {
                        MessagingV2Attachments.send(engine, peer, it, disappearSeconds = seconds)
                    }
                }
            }
        }
    }

    private fun showAttach() {
        val sheet = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.sheet_thread_attach, null)
        view.findViewById<View>(R.id.attachPhoto).setOnClickListener {
            sheet.dismiss()
            // The system picker offers images and videos only.
            pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        }
        view.findViewById<View>(R.id.attachFile).setOnClickListener {
            sheet.dismiss()
            // Any MIME type may be picked here.
            pickFile.launch(arrayOf("*/*"))
        }
        view.findViewById<MaterialSwitch>(R.id.attachOriginal).apply {
            // Each sheet is new, so the switch is set from the remembered choice; turning it only
            // updates the field.
            isChecked = originalFiles
            setOnCheckedChangeListener { _, on -> originalFiles = on }
        }
        view.findViewById<View>(R.id.attachOriginalInfo).setOnClickListener {
            SettingsInfo.show(activity, text.get("mv2_ui_attach_original"), text.get("mv2_ui_attach_original_info"))
        }
        sheet.setContentView(view)
        sheet.show()
    }

    private fun showInfo() {
        val sheet = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.sheet_thread_info, null)
        // The sheet shows the header's current title rather than working the name out again.
        view.findViewById<TextView>(R.id.infoName).text = root.findViewById<TextView>(R.id.threadName).text
        val timer = view.findViewById<TextView>(R.id.infoTimerValue)
        timer.text = text.get(DisappearLabels.key(engine.threadSettings.disappearSeconds(peerHex)))
        view.findViewById<View>(R.id.infoTimerRow).setOnClickListener {
            // indexOf gives -1 for a value not in the choices, and then no item is checked.
            val current = DisappearChoices.SECONDS.indexOf(engine.threadSettings.disappearSeconds(peerHex))
            MaterialAlertDialogBuilder(activity)
                .setTitle(text.get("mv2_ui_info_disappearing"))
                .setSingleChoiceItems(DisappearChoices.SECONDS.map { text.get(DisappearLabels.key(it)) }.toTypedArray(), current) { d, which ->
                    engine.threadSettings.setDisappearSeconds(peerHex, DisappearChoices.SECONDS[which])
                    timer.text = text.get(DisappearLabels.key(DisappearChoices.SECONDS[which]))
                    d.dismiss()
                }
                .show()
        }
        view.findViewById<MaterialSwitch>(R.id.infoReceipts).apply {
            // The switch shows the engine's effective setting for this peer; turning it writes the
            // per-peer value.
            isChecked = engine.readReceiptsFor(peer)
            setOnCheckedChangeListener { _, on -> engine.threadSettings.setReadReceipts(peerHex, on) }
        }
        view.findViewById<View>(R.id.infoReceiptsInfo).setOnClickListener {
            SettingsInfo.show(activity, text.get("mv2_ui_info_read_receipts"), text.get("mv2_ui_info_read_receipts_info"))
        }
        view.findViewById<View>(R.id.infoDeleteRow).setOnClickListener {
            // The info sheet closes before the confirmation, which then stands alone.
            sheet.dismiss()
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.chat_delete_title)
                .setMessage(R.string.chat_delete_text)
                .setPositiveButton(R.string.chat_delete) { _, _ ->
                    background { engine.threads.forPeer(peerHex).forEach { engine.deleteMessage(it.id) } }
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
        }
        sheet.setContentView(view)
        sheet.show()
    }

    /** A file card's button or head was tapped. */
    fun onCardAction(m: BubbleModel, a: CardAction) {
        // The message is looked up again by id, so the action uses current state; rows without an
        // id or attachment do nothing.
        val message = m.messageId?.let { engine.threads.get(it) } ?: return
        val att = message.attachment ?: return
        when (a) {
            CardAction.DOWNLOAD -> background { engine.approveDownload(message.id) }
            // An own file still going out is withdrawn; a download is paused.
            CardAction.CANCEL -> background {
                // For an outgoing message CANCEL deletes it outright, the same call a confirmed
                // delete makes.
                if (message.direction == MessageDirection.OUT) engine.deleteMessage(message.id) else engine.cancelDownload(message.id)
            }
            CardAction.OPEN -> {
                // Null when the attachment has no vault id or the grant is refused; either way the
                // "cannot open" toast shows.
                val granted = att.vaultId?.let { MessagingV2Opens.grantFor(activity, it, att.name, att.presentation, scope) }
                if (granted == null) toast(activity.getString(R.string.attach_cannot_open_type))
                else try {
                    activity.startActivity(MessagingV2Opens.viewIntent(granted))
                } catch (_: ActivityNotFoundException) {
                    toast(activity.getString(R.string.attach_no_app))
                }
            }
            // pendingSave is set before the picker opens; the attachment's name is offered as the
            // file name.
            CardAction.SAVE -> { pendingSave = message; saveFile.launch(att.name) }
            // Decoding runs on the worker without the progress bar or a refresh, and the outcome
            // is posted back as a dialog or a toast.
            CardAction.SHOW_PICTURE -> {
                val id = att.vaultId ?: return
                worker.execute {
                    val outcome = TapToDecode.decode(activity, id, scope)
                    main.post {
                        when (outcome) {
                            is DecodeOutcome.Picture -> MaterialAlertDialogBuilder(activity)
                                .setView(ImageView(activity).apply { setImageBitmap(outcome.bitmap); adjustViewBounds = true })
                                .setPositiveButton(R.string.info_close, null)
                                .show()
                            is DecodeOutcome.Refused -> toast(outcome.reason)
                        }
                    }
                }
            }
        }
    }

    private fun save(message: ThreadMessage, uri: Uri) {
        // An attachment without vault bytes gives no write.
        val id = message.attachment?.vaultId ?: return
        background {
            // A null stream from openOutputStream throws here, and background reports it with the
            // generic failed toast.
            activity.contentResolver.openOutputStream(uri)!!.use { out -> VaultInputStream(engine.vault, id).use { it.copyTo(out) } }
        }
    }

    /** Long press on a message: asks, then deletes it from this phone. */
    fun confirmDeleteMessage(m: BubbleModel) {
        // Legacy rows have no message id and never reach the dialog.
        val id = m.messageId ?: return
        MaterialAlertDialogBuilder(activity)
            .setTitle(text.get("mv2_ui_delete_message_title"))
            .setMessage(text.get("mv2_ui_delete_message"))
            .setPositiveButton(text.get("mv2_ui_delete_confirm")) { _, _ -> background { engine.deleteMessage(id) } }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** Sends a message that was not sent again. */
    fun retry(m: BubbleModel) {
        val id = m.messageId ?: return
        // Runs through background, so it gets the progress bar, the failure toasts and a refresh.
        background { engine.retry(id) }
    }

    /** Shows or hides a message's delivery caption. */
    fun toggleCaption(m: BubbleModel) {
        // The set is replaced, not changed in place; the key is added or removed and every row is
        // then rebound.
        adapter.expanded = if (m.key in adapter.expanded) adapter.expanded - m.key else adapter.expanded + m.key
        adapter.notifyDataSetChanged()
    }

    private fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

    private companion object {
        // Period of the refresh tick, two seconds.
        const val TICK_MS = 2000L
    }
}
