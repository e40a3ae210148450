/*
 * A debug screen for driving one accepted contact's attachment thread by hand. onCreate resolves
 * the store-forward node, its v2 engine and a contact chosen by an ID prefix from the "peer"
 * extra. The picker callbacks hand a Uri to send. While the screen is resumed, a self-reposting
 * Runnable rebuilds the list of the newest attachments every two seconds, and each row gets
 * buttons chosen from the file's state and a content sniff of its stored bytes. Saving takes two
 * steps: askSave records the message in pendingSave and launches the document creator, whose
 * callback, save, reads it back.
 */
package com.example.bluetoothtest

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

// Messaging v2 attachments: pick, send, list, open, save, show. Debug builds
// only. Sending, saving and decoding run on background threads; results are
// reported in the status line.
class MessagingV2AttachActivity : ComponentActivity() {

    /**
     * Main-thread handler shared by status updates, the refresh loop and decode results; the
     * worker threads reach the UI only through it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Stays null when no accepted contact matches the prefix or more than one does, and every
     * action then returns early.
     */
    private var peer: StoreForwardContact? = null
    private var engine: MessagingV2Engine? = null

    private lateinit var status: TextView
    private lateinit var list: LinearLayout
    private lateinit var originalBox: CheckBox
    /**
     * Holds the message last chosen in askSave so that save knows what to export when the document
     * creator returns its Uri.
     */
    private var pendingSave: ThreadMessage? = null

    /**
     * These launchers are registered as field initialisers because the Activity Result API
     * requires registration before the activity starts; a cancelled picker yields null, and
     * nothing is sent.
     */
    private val pickMedia = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) send(uri, SendMode.MEDIA) }
    private val pickFile = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) send(uri, SendMode.FILE) }
    private val saveFile = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri -> if (uri != null) save(uri) }

    /**
     * Leaves at once in release builds or when the feature flag is off, before any view is built,
     * so the lateinit views are never set in that case.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!BuildConfig.DEBUG || !MessagingV2Feature.enabled) {
            finish()
            return
        }
        // runCatching turns any failure to obtain the node into null, which leaves engine and peer
        // null and makes the status line report no contact.
        val node = runCatching {
            StoreForwardRuntime.node(applicationContext)
        }.getOrNull()
        engine = node?.v2
        // Lowercased before comparing, so an upper-case extra still matches a lower-case node ID
        // string; a missing extra makes prefix null and matches no contact.
        val prefix = intent.getStringExtra("peer")?.lowercase()
        // Exactly one accepted contact must match the prefix.
        peer = node?.contacts?.accepted()?.singleOrNull { c ->
            prefix != null && c.nodeId.toString().startsWith(prefix)
        }
        val lay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }
        status = TextView(this).apply {
            text = if (peer != null && engine != null) {
                "Contact ${peer!!.nodeId.toString().take(12)}"
            } else {
                "No accepted contact for this prefix"
            }
        }
        originalBox = CheckBox(this).apply {
            text = "Original (photos keep their pixels; JPEG metadata removed)"
        }
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(this).apply {
            text = "Photo or video"
            setOnClickListener {
                pickMedia.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageAndVideo,
                    ),
                )
            }
        })
        buttons.addView(Button(this).apply {
            text = "File"
            setOnClickListener { pickFile.launch(arrayOf("*/*")) }
        })
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        lay.addView(status)
        lay.addView(originalBox)
        lay.addView(buttons)
        lay.addView(list)
        setContentView(ScrollView(this).apply { addView(lay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) })
    }

    override fun onResume() {
        super.onResume()
        // Starts the two-second loop only when a contact was resolved; onPause removes the pending
        // post, so rendering stops while the screen is hidden.
        if (peer != null) main.post(refresh)
    }

    override fun onPause() {
        main.removeCallbacks(refresh)
        super.onPause()
    }

    override fun onDestroy() {
        // Grants end when the screen goes, not when it stops: the viewer app that Open starts
        // covers this screen and still reads the file.
        peer?.let { MessagingV2Opens.revokeScope(applicationContext, it.nodeId.toString()) }
        super.onDestroy()
    }

    /**
     * Posts rather than setting the text directly so worker threads can call it; each call
     * replaces the whole status text.
     */
    private fun say(text: String) = main.post { status.text = text }

    /**
     * The checkbox is read on the main thread before the worker starts; preparing and sending both
     * run on a daemon thread.
     */
    private fun send(uri: Uri, mode: SendMode) {
        val v2 = engine ?: return
        val contact = peer ?: return
        val original = originalBox.isChecked
        say("Preparing...")
        Thread({
            runCatching {
                // use closes the prepared attachment after the send, whether the send returns or
                // throws; the lambda's string becomes the success status.
                AttachmentPreparer(applicationContext).prepare(uri, mode, original).use { prepared ->
                    val result = MessagingV2Attachments.send(v2, contact.nodeId, prepared)
                    Log.i("BluetoothVideo", "BENCHMARK message_v2_attach sent id=${result.messageIdHex.take(16)} name=${prepared.name} bytes=${prepared.size} mime=${prepared.mime} kind=${prepared.presentation.name.lowercase()} thumb=${prepared.thumbnail.size} w=${prepared.width} h=${prepared.height} notes=${prepared.notes.joinToString(",") { it.name.lowercase() }} sha256=${result.attachment?.sha256?.sfHex()}")
                    "Sent ${prepared.name}, ${prepared.size} bytes (${prepared.notes.joinToString { it.name.lowercase() }})"
                }
            }.onSuccess { say(it) }.onFailure { t ->
                Log.w("BluetoothVideo", "BENCHMARK message_v2_attach send failed: ${t.message}")
                // Any exception from preparing or sending ends here, and its message is shown in
                // the status line.
                say("Not sent: ${t.message}")
            }
        }, "MessagingV2AttachSend").apply { isDaemon = true }.start()
    }

    /**
     * Re-posts itself after every render, so the single post from onResume keeps the list fresh
     * until onPause removes it.
     */
    private val refresh: Runnable = object : Runnable {
        override fun run() {
            render()
            main.postDelayed(this, 2_000L)
        }
    }

    /**
     * Rebuilds the list from scratch: keeps only messages that carry an attachment, takes the last
     * 12 and reverses them so the newest comes first; with 20 attachments, the rows show number 20
     * down to number 9.
     */
    private fun render() {
        val v2 = engine ?: return
        val contact = peer ?: return
        val attachments = v2.threads.forPeer(contact.nodeId.toString())
            .filter { it.attachment != null }
        list.removeAllViews()
        attachments.takeLast(12).reversed().forEach { message ->
            list.addView(row(v2, message))
        }
    }

    /**
     * stored is true only when a vaultId exists, the vault entry exists and is complete, and the
     * state is STORED or COMPLETE; any missing piece gives false.
     */
    private fun row(v2: MessagingV2Engine, m: ThreadMessage): android.view.View {
        val a = requireNotNull(m.attachment)
        val stored = a.vaultId?.let { id ->
            v2.vault.info(id)?.let { it.complete && (a.state == FileState.STORED || a.state == FileState.COMPLETE) }
        } ?: false
        // Sniffing reads the stored bytes, so it runs only for stored files; a failure yields no
        // sniff, which removes Open, Save and Show from the row.
        val sniff = if (stored) runCatching {
            FileSniffer.sniff(VaultSniffSource(v2.vault, a.vaultId!!))
        }.getOrNull() else null
        val actions = sniff?.let { s -> FileActionPolicy.forFile(s, a.presentation, stored) }
        val lay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 16, 0, 16)
        }
        lay.addView(TextView(this).apply {
            text = "${m.direction.name} ${a.name}  ${a.totalSize} B  ${a.state}" +
                (sniff?.let { s -> "  sniffed=${s.type.name}${if (s.polyglot) " (polyglot: ${s.polyglotReason})" else ""}" } ?: "")
        })
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        fun add(label: String, action: () -> Unit) = buttons.addView(Button(this).apply {
            text = label
            setOnClickListener { action() }
        })
        // Download and Cancel depend only on the state, so they can appear before the file is
        // stored; a failing approveDownload is swallowed and the next refresh shows the unchanged
        // state.
        if (a.state == FileState.AWAITING_APPROVAL) {
            add("Download") { runCatching { v2.approveDownload(m.id) } }
        }
        if (a.state == FileState.DOWNLOADING) {
            add("Cancel") { v2.cancelDownload(m.id) }
        }
        if (actions != null) {
            // vaultId!! holds here because actions is non-null only when stored is true, and
            // stored required a vaultId.
            if (actions.canOpen) add("Open") { open(m, a, a.vaultId!!) }
            add(
                if (actions.saveWarning == WarnLevel.NONE) "Save" else "Save (warning)",
            ) { askSave(m, actions.saveWarning) }
            if (actions.canPreview) add("Show") { show(a.vaultId!!) }
        }
        lay.addView(buttons)
        return lay
    }

    /**
     * A null grant shows a toast and opens nothing; a missing viewer app raises
     * ActivityNotFoundException, which a second toast reports. Grants for this peer are revoked in
     * onDestroy.
     */
    private fun open(m: ThreadMessage, a: AttachmentInfo, vaultId: String) {
        val granted = MessagingV2Opens.grantFor(
            applicationContext,
            vaultId,
            a.name,
            a.presentation,
            m.peerNode,
        ) ?: run {
            Toast.makeText(this, R.string.attach_cannot_open_type, Toast.LENGTH_SHORT).show()
            return
        }
        Log.i("BluetoothVideo", "BENCHMARK message_v2_attach open mime=${granted.mime} bytes=${granted.grant.size}")
        try {
            startActivity(MessagingV2Opens.viewIntent(granted))
        } catch (_: android.content.ActivityNotFoundException) {
            Toast.makeText(this, R.string.attach_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * go sniffs the file again on the main thread to suggest a save name. NONE skips the dialog,
     * DANGEROUS gets the stronger warning and any other level gets the milder one.
     */
    private fun askSave(m: ThreadMessage, warn: WarnLevel) {
        fun go() {
            pendingSave = m
            val a = requireNotNull(m.attachment)
            val sniff = FileSniffer.sniff(
                VaultSniffSource(requireNotNull(engine).vault, requireNotNull(a.vaultId)),
            )
            saveFile.launch(SaveName.suggest(a.name, sniff))
        }
        if (warn == WarnLevel.NONE) {
            go()
            return
        }
        val message = if (warn == WarnLevel.DANGEROUS) {
            "This file can install or run code. Messages never open it. Save it only if you know and trust the sender."
        } else {
            "This kind of file is not opened from Messages. Save it only if you expect it."
        }
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("Save anyway") { _, _ -> go() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Returns quietly if no message was chosen or the engine is gone; the copy runs on a daemon
     * thread.
     */
    private fun save(uri: Uri) {
        val m = pendingSave ?: return
        val vaultId = m.attachment?.vaultId ?: return
        val v2 = engine ?: return
        val vault = v2.vault ?: return
        Thread({
            val result = runCatching {
                contentResolver.openOutputStream(uri)?.use { stream ->
                    VaultExporter.copy(vault, vaultId, stream)
                }
            }
            // fold turns the copy result into a success status or the exception's message into a
            // failure status.
            say(result.fold({ "Saved ${result.getOrNull()} bytes" }, { "Save failed: ${it.message}" }))
        }, "MessagingV2AttachSave").apply { isDaemon = true }.start()
    }

    private fun show(vaultId: String) {
        say("Decoding...")
        Thread({
            // Decoding runs off the main thread, and the outcome is posted back because the dialog
            // and its ImageView must be built on the main thread.
            val outcome = TapToDecode.decode(
                applicationContext, vaultId, peer?.nodeId.toString(),
            )
            main.post {
                // A Picture opens a dialog holding the bitmap and logs its size; a Refused outcome
                // only updates the status line and the log.
                when (outcome) {
                    is DecodeOutcome.Picture -> {
                        say("Decoded ${outcome.bitmap.width}x${outcome.bitmap.height} isolated=${outcome.isolated}")
                        Log.i("BluetoothVideo", "BENCHMARK message_v2_attach decode ok w=${outcome.bitmap.width} h=${outcome.bitmap.height} isolated=${outcome.isolated}")
                        android.app.AlertDialog.Builder(this)
                            .setView(android.widget.ImageView(this).apply {
                                setImageBitmap(outcome.bitmap)
                            })
                            .show()
                    }
                    is DecodeOutcome.Refused -> {
                        say("Not shown: ${outcome.reason}")
                        Log.i("BluetoothVideo", "BENCHMARK message_v2_attach decode refused reason=${outcome.reason}")
                    }
                }
            }
        }, "MessagingV2AttachDecode").apply { isDaemon = true }.start()
    }
}
