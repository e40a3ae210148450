/*
 * An Android screen for an online messaging service that builds its whole UI in code. It signs the
 * user in with an emailed code, asks for a handle when the account has none, and manages contacts
 * and a chat thread with each accepted contact. Every page change goes through show, which bumps
 * generation, rebuilds content and schedules polling. Network work runs on one worker thread: user
 * actions go through perform and periodic refresh goes through poll, which runs only on the
 * contacts and thread pages while the activity is started. Results posted after closeWorker or
 * during WipeGuard are dropped, and an emergency wipe clears all state and finishes.
 */
package com.example.bluetoothtest

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.button.MaterialButton
import java.util.Locale
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class OnlineActivity : AppCompatActivity() {
    /**
     * goBack maps THREAD to CONTACTS and CODE to EMAIL; back on any other page finishes the
     * activity.
     */
    private enum class Page { SESSION, EMAIL, CODE, PROFILE, CONTACTS, THREAD }

    /**
     * Unsent text for one contact, with an id that is passed to api.send and reused when the same
     * text is sent again.
     */
    private data class Draft(val id: UUID, val text: String)

    /**
     * Built in a property initializer, so baseUrl reads the system property when the activity
     * object is created, before onCreate.
     */
    private val api = OnlineApi(baseUrl())
    /**
     * One thread runs both perform and poll work, so their requests never overlap; it is shut down
     * in closeWorker and never recreated.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so main.removeCallbacks(polling) cancels any pending poll before
     * a new one is posted.
     */
    private val polling = Runnable { poll() }
    private lateinit var sessionStore: OnlineSessionStore
    private lateinit var content: FrameLayout
    private lateinit var pageTitle: TextView
    private lateinit var status: TextView
    private var page = Page.SESSION
    private var token: String? = null
    private var account: OnlineAccount? = null
    private var email = ""
    private var contactList: List<OnlineContact> = emptyList()
    private var thread: OnlineContact? = null
    /**
     * Id of the newest message fetched for the open thread, or null until the first poll of that
     * thread returns; updateMessages shows the empty label only once it is set.
     */
    private var after: Long? = null
    /**
     * Whether older messages exist before the oldest loaded one; set by the first poll of a thread
     * and by loadEarlier.
     */
    private var hasEarlier = false
    private lateinit var earlier: MaterialButton
    private lateinit var emptyThread: TextView
    private lateinit var contactRows: LinearLayout
    private lateinit var threadList: ListView
    private lateinit var messageAdapter: MessageAdapter
    /**
     * True while a perform job is in flight; it blocks new actions, back navigation and button
     * clicks, and makes poll retry after one second.
     */
    private var actionRunning = false
    /**
     * Volatile because the worker thread reads closed and foreground while the main thread writes
     * them.
     */
    @Volatile private var closed = false
    @Volatile private var foreground = false
    private var pollRunning = false
    /**
     * Incremented by every show; poll captures it and drops a result once it has changed.
     */
    private var generation = 0
    /**
     * True when the visible status came from a poll failure, so the next successful poll clears
     * it.
     */
    private var statusFromPoll = false
    /**
     * elapsedRealtime of the last presence call, written on the worker; 0 forces a presence call
     * on the next poll.
     */
    @Volatile private var lastPresence = 0L
    private val drafts = mutableMapOf<String, Draft>()
    /**
     * Keyed by message id, so values come out in ascending id order and firstEntry is the oldest
     * loaded message; a message fetched twice replaces its earlier copy.
     */
    private val messages = TreeMap<Long, OnlineMessage>()
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private val wipeTerminator = WipeSessionTerminator { onWipe() }

    /**
     * Rows are replaced as a whole by updateMessages; message ids double as stable item ids.
     */
    private inner class MessageAdapter : BaseAdapter() {
        var rows = emptyList<OnlineMessage>()
        override fun getCount() = rows.size
        override fun getItem(index: Int) = rows[index]
        override fun getItemId(index: Int) = getItem(index).id
        override fun hasStableIds() = true

        override fun getView(index: Int, recycled: View?, group: ViewGroup): View {
            val message = getItem(index)
            val mine = message.senderId == account?.id
            // A recycled row is reused as is; its first child is the bubble TextView that is
            // restyled below.
            val wrapper = recycled as? FrameLayout ?: FrameLayout(this@OnlineActivity).apply {
                setPadding(0, dp(4), 0, dp(4))
                addView(text("").apply { setPadding(dp(14), dp(9), dp(14), dp(9)) })
            }
            val bubble = wrapper.getChildAt(0) as TextView
            bubble.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                if (mine) Gravity.END else Gravity.START,
            )
            // Bubbles are capped at four fifths of the list width, falling back to the screen
            // width before layout; a 1000 px list gives 800 px.
            bubble.maxWidth = (group.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels) * 4 / 5
            bubble.text = message.text
            bubble.setTextColor(color(if (mine) R.color.on_accent else R.color.text_primary))
            bubble.background = shape(color(if (mine) R.color.accent else R.color.surface), dp(16))
            // Screen readers hear the author as well as the text, with the thread's title for the
            // other side.
            bubble.contentDescription = if (mine) {
                getString(R.string.online_author_you, message.text)
            } else {
                getString(R.string.online_author_other, thread?.let(::title) ?: "", message.text)
            }
            return wrapper
        }
    }

    /**
     * closeWorker runs first so queued main-thread posts and the running request are dropped
     * before state is cleared.
     */
    private fun onWipe() {
        closeWorker()
        token = null
        account = null
        email = ""
        contactList = emptyList()
        thread = null
        messages.clear()
        drafts.clear()
        content.removeAllViews()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn edge to edge; the insets listener below pads the root by the system
        // bars, and by the keyboard's height when that is larger, so the compose field stays
        // visible.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_online)
        sessionStore = OnlineSessionStore(applicationContext, baseUrl())
        content = findViewById(R.id.onlineContent)
        pageTitle = findViewById(R.id.onlinePageTitle)
        status = findViewById(R.id.onlineStatus)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.onlineRoot)) { root, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            root.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
            windowInsets
        }
        findViewById<android.view.View>(R.id.onlineBackButton).setOnClickListener { goBack() }
        // Always enabled so goBack decides whether back navigates within the screen or finishes
        // it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goBack()
        })
        EmergencyWipe.registerSessionTerminator(wipeTerminator)
        // The session page with its retry button is shown while restoreSession runs.
        show(Page.SESSION)
        restoreSession()
    }

    override fun onStart() {
        super.onStart()
        foreground = true
        // Polls at once if the current page is contacts or a thread; schedulePoll ignores other
        // pages.
        schedulePoll(0)
    }

    override fun onStop() {
        foreground = false
        main.removeCallbacks(polling)
        // A request is cancelled only when it belongs to a poll; a running user action is left to
        // finish.
        if (pollRunning && !actionRunning) api.cancelActiveRequest()
        super.onStop()
    }

    override fun onDestroy() {
        EmergencyWipe.unregisterSessionTerminator(wipeTerminator)
        closeWorker()
        super.onDestroy()
    }

    private fun closeWorker() {
        // closed is set first because every main-thread post checks it; shutdownNow also
        // interrupts the running task.
        closed = true
        foreground = false
        main.removeCallbacksAndMessages(null)
        api.cancelActiveRequest()
        worker.shutdownNow()
    }

    private fun goBack() {
        // Navigation waits for a running action to finish.
        if (actionRunning) return
        when (page) {
            Page.THREAD -> show(Page.CONTACTS)
            Page.CODE -> show(Page.EMAIL)
            else -> finish()
        }
    }

    private fun restoreSession() {
        // On the worker, the stored token is read and its account fetched; no stored token leads
        // to the email page, and an unauthorized failure clears the store through showFailure.
        perform({
            sessionStore.restore()?.let { OnlineLogin(api.account(it), it) }
        }) { login -> if (login == null) show(Page.EMAIL) else signedIn(login) }
    }

    private fun signedIn(login: OnlineLogin) {
        token = login.token
        account = login.account
        // Zero forces a presence call on the next poll; an account without a handle must set one
        // first.
        lastPresence = 0
        email = ""
        show(if (login.account.handle == null) Page.PROFILE else Page.CONTACTS)
    }

    private fun signOut() {
        val value = token ?: return
        // The stored session is cleared before logout is tried; a failed logout still clears the
        // local view but shows an error.
        perform({
            sessionStore.clear()
            runCatching { api.logout(value) }.isSuccess
        }) { revoked ->
            clearOnlineView()
            show(Page.EMAIL)
            if (!revoked) {
                setStatus(R.string.online_error_sign_out, error = true)
            }
        }
    }

    private fun clearOnlineView() {
        token = null
        account = null
        email = ""
        contactList = emptyList()
        thread = null
        messages.clear()
        drafts.clear()
    }

    /**
     * Every page change goes through here, so generation always marks which page a poll result
     * belongs to.
     */
    private fun show(target: Page) {
        page = target
        generation += 1
        setStatus()
        content.removeAllViews()
        pageTitle.text = when (target) {
            Page.CONTACTS -> getString(R.string.online_title)
            Page.THREAD -> thread?.let(::title) ?: ""
            else -> getString(R.string.online_title)
        }
        pageTitle.maxLines = 1
        pageTitle.ellipsize = TextUtils.TruncateAt.END
        when (target) {
            Page.SESSION -> form().addView(button(R.string.online_retry) { restoreSession() })
            Page.EMAIL -> renderEmail()
            Page.CODE -> renderCode()
            Page.PROFILE -> renderProfile()
            Page.CONTACTS -> renderContacts()
            Page.THREAD -> renderThread()
        }
        // Contacts and thread pages start polling at once; other pages stop it.
        schedulePoll(0)
    }

    private fun renderEmail() {
        val view = form()
        view.addView(heading(R.string.online_sign_in_title))
        view.addView(label(R.string.online_privacy, true))
        // 254 is the input length limit for the address.
        val mail = field(R.string.online_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254)
        mail.setText(email)
        mail.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS)
        view.addView(mail)
        view.addView(button(R.string.online_send_code) {
            val value = mail.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                setStatus(R.string.online_error_email, error = true)
                return@button
            }
            // email is kept only after the code request succeeds, so the code page names the
            // address.
            perform({ api.requestCode(value) }) {
                email = value
                show(Page.CODE)
            }
        })
    }

    private fun renderCode() {
        val view = form()
        view.addView(heading(R.string.online_code_title))
        view.addView(text(getString(R.string.online_code_body, email), true))
        val value = field(R.string.online_code, InputType.TYPE_CLASS_NUMBER, 6)
        view.addView(value)
        view.addView(button(R.string.online_verify) {
            val code = value.text.toString()
            if (code.length != 6 || !code.all { it in '0'..'9' }) {
                setStatus(R.string.online_error_code, error = true)
                return@button
            }
            // Copied into a local so the worker lambda keeps this address even if email changes on
            // the main thread.
            val address = email
            perform({ api.verifyCode(address, code).also { login ->
                // A session that cannot be stored is revoked again on the server
                try { sessionStore.save(login.token) } catch (_: Exception) {
                    runCatching { api.logout(login.token) }
                    throw OnlineFailure("save_session")
                }
            } }) { login -> signedIn(login) }
        })
        view.addView(button(R.string.online_resend, primary = false) {
            val address = email
            perform({ api.requestCode(address) }) {
                // The typed code is cleared and the page rebuilt after a new code is sent.
                value.text.clear()
                show(Page.CODE)
            }
        })
        view.addView(button(R.string.online_change_email, false) { show(Page.EMAIL) })
    }

    private fun renderProfile() {
        val view = form()
        view.addView(heading(R.string.online_profile_title))
        view.addView(label(R.string.online_profile_body, true))
        view.addView(label(R.string.online_privacy, true))
        val handle = field(R.string.online_handle, limit = 33)
        val name = field(R.string.online_name_optional, limit = 96)
        view.addView(handle)
        view.addView(name)
        view.addView(button(R.string.online_save_profile) {
            val value = token ?: return@button
            // The handle is trimmed, one leading @ is removed and it is lowercased; "  @Alice "
            // becomes "alice", and an empty result is rejected before any request.
            val nickname = normalizedHandle(handle)
            if (nickname.isEmpty()) {
                setStatus(R.string.online_error_handle, error = true)
                return@button
            }
            perform({ api.completeProfile(value, nickname, name.text.toString().trim()) }) {
                account = it
                show(Page.CONTACTS)
            }
        })
        view.addView(button(R.string.online_sign_out, primary = false) { signOut() })
    }

    private fun renderContacts() {
        val view = form()
        account?.handle?.let { view.addView(text(handleLabel(it), true)) }
        val handle = field(R.string.online_handle_example, limit = 33)
        view.addView(handle)
        view.addView(button(R.string.online_add_contact) {
            val value = token ?: return@button
            val nickname = normalizedHandle(handle)
            if (nickname.isEmpty()) {
                setStatus(R.string.online_error_handle, error = true)
                return@button
            }
            // perform schedules an immediate poll afterwards, so the invited contact shows up
            // through the contacts poll.
            perform({ api.invite(value, nickname) }) {
                handle.text.clear()
            }
        })
        // Kept in a field so a poll can refill the rows without rebuilding the page.
        contactRows = column(dp(6))
        view.addView(contactRows)
        fillContactRows()
        view.addView(button(R.string.online_sign_out, primary = false) { signOut() })
    }

    private fun fillContactRows() {
        contactRows.removeAllViews()
        // Rows are rebuilt from contactList each time; an empty list shows a single placeholder
        // label.
        if (contactList.isEmpty()) contactRows.addView(label(R.string.online_no_contacts, true))
        contactList.forEach { contact ->
            val row = column(dp(3)).apply {
                background = shape(color(R.color.surface), dp(16))
                setPadding(dp(14), dp(10), dp(14), dp(10))
                addView(text(title(contact)))
                val state = when (contact.relationship) {
                    OnlineRelationship.INCOMING -> R.string.online_invite_received
                    OnlineRelationship.OUTGOING -> R.string.online_invite_sent
                    OnlineRelationship.ACCEPTED ->
                        if (contact.online) R.string.online_contact_online else R.string.online_contact_offline
                }
                addView(text(
                    getString(R.string.online_contact_line, handleLabel(contact.handle), getString(state)),
                    true,
                ))
                when (contact.relationship) {
                    OnlineRelationship.INCOMING -> addView(button(R.string.online_accept, false) {
                        val value = token ?: return@button
                        // Nothing is done with the result; the accepted contact's new state
                        // arrives with the next poll.
                        perform({ api.accept(value, contact.id) }) {}
                    }.apply {
                        contentDescription = getString(R.string.online_accept_contact, title(contact))
                    })

                    OnlineRelationship.OUTGOING -> Unit
                    // Only accepted contacts open a thread.
                    OnlineRelationship.ACCEPTED -> {
                        isFocusable = true
                        setOnClickListener { openThread(contact) }
                    }
                }
            }
            contactRows.addView(row)
        }
    }

    /**
     * Thread state is reset here so the new thread's first poll fetches from the start and sets
     * hasEarlier.
     */
    private fun openThread(contact: OnlineContact) {
        if (actionRunning) return
        thread = contact
        messages.clear()
        after = null
        hasEarlier = false
        show(Page.THREAD)
    }

    /**
     * Returns without drawing if no thread is selected.
     */
    private fun renderThread() {
        val contactValue = thread ?: return
        val view = column(dp(6)).apply {
            val side = resources.getDimensionPixelSize(R.dimen.screen_gutter)
            setPadding(side, dp(4), side, dp(8))
        }
        content.addView(view, FrameLayout.LayoutParams(-1, -1))
        earlier = button(R.string.online_earlier, primary = false) { loadEarlier(contactValue) }
        view.addView(earlier)
        emptyThread = label(R.string.online_no_messages, true)
        view.addView(emptyThread)
        messageAdapter = MessageAdapter()
        threadList = ListView(this).apply {
            divider = null
            // New rows sit at the bottom, next to the compose field.
            isStackFromBottom = true
            adapter = messageAdapter
        }
        // Zero height with weight 1 lets the list take all height left by the button, label and
        // compose row.
        view.addView(threadList, LinearLayout.LayoutParams(-1, 0, 1f))
        val compose = LinearLayout(this).apply { gravity = Gravity.BOTTOM }
        val text = field(R.string.online_message, limit = 4000, multiline = true).apply {
            // A draft left from a failed send is put back into the field.
            setText(drafts[contactValue.id]?.text.orEmpty())
        }
        compose.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        compose.addView(button(R.string.online_send) { sendMessage(contactValue, text) }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(8) }
        })
        view.addView(compose)
        updateMessages()
    }

    private fun sendMessage(contact: OnlineContact, field: EditText) {
        val value = token ?: return
        val text = field.text.toString().trim()
        // The field filter counts chars, this check counts code points; 2000 emoji of two chars
        // each fill the 4000-char field and still pass.
        if (
            text.isEmpty() ||
            Character.codePointCount(text, 0, text.length) > 2000
        ) {
            setStatus(R.string.online_error_message, error = true)
            return
        }
        // The same text keeps its draft id so a repeated send can be recognised
        val existing = drafts[contact.id]
        // Sending "hi" twice after a failure reuses one id; editing it to "hi!" gets a fresh id.
        val draft = if (existing == null || existing.text != text) {
            Draft(UUID.randomUUID(), text)
        } else {
            existing
        }
        drafts[contact.id] = draft
        perform({ api.send(value, contact.id, draft.id, text) }) { message ->
            drafts -= contact.id
            if (field.text.toString().trim() == text) field.text.clear()
            // The sent message is shown at once; a later poll returning it again only replaces the
            // same key.
            messages[message.id] = message
            updateMessages(scrollToEnd = true)
        }
    }

    private fun loadEarlier(contact: OnlineContact) {
        val value = token ?: return
        // Nothing is requested while no message is loaded, since the oldest loaded id is the
        // cursor.
        val before = messages.firstEntry()?.key ?: return
        perform({ api.messages(value, contact.id, before = before) }) { response ->
            val top = messageAdapter.rows.getOrNull(threadList.firstVisiblePosition)?.id
            hasEarlier = response.hasMore
            response.messages.forEach { messages[it.id] = it }
            updateMessages(topMessage = top)
        }
    }

    private fun updateMessages(
        scrollToEnd: Boolean = false,
        topMessage: Long? = null,
    ) {
        // Both are read before rows are replaced; with no rows lastIndex is -1, so atEnd is true
        // and the first load scrolls to the end.
        val wasEmpty = messageAdapter.rows.isEmpty()
        val atEnd = threadList.lastVisiblePosition >= messageAdapter.rows.lastIndex
        messageAdapter.rows = messages.values.toList()
        messageAdapter.notifyDataSetChanged()
        earlier.visibility = if (hasEarlier) View.VISIBLE else View.GONE
        // The empty label shows only after a poll for this thread has returned with nothing.
        emptyThread.visibility = if (after != null && messages.isEmpty()) View.VISIBLE else View.GONE
        // Keeping the old top row takes priority, and return skips scrolling to the end.
        topMessage?.let { id ->
            messageAdapter.rows.indexOfFirst { it.id == id }
                .takeIf { it >= 0 }
                ?.let(threadList::setSelection)
            return
        }
        // New messages scroll into view only on send, on the first fill or when the user was
        // already at the bottom.
        if (scrollToEnd || wasEmpty || atEnd) {
            messageAdapter.rows.lastIndex.takeIf { it >= 0 }?.let(threadList::setSelection)
        }
    }

    private fun schedulePoll(delayMillis: Long) {
        main.removeCallbacks(polling)
        // Polling runs only while started, not closed, and on the contacts or thread page.
        if (foreground && !closed && (page == Page.CONTACTS || page == Page.THREAD)) {
            main.postDelayed(polling, delayMillis)
        }
    }

    /**
     * What a poll fetched, chosen by the page that was showing when it started.
     */
    private sealed interface PollResult {
        data class Contacts(val items: List<OnlineContact>) : PollResult
        data class Messages(val page: OnlineMessagePage) : PollResult
    }

    private fun poll() {
        if (!foreground || closed || WipeGuard.active) return
        // A busy worker or poll pushes this poll back by one second instead of dropping it.
        if (actionRunning || pollRunning) {
            schedulePoll(1_000)
            return
        }
        val value = token ?: return
        // Page, thread and cursor are captured here so the worker and the result handler see the
        // values the poll started with.
        val eventGeneration = generation
        val eventPage = page
        val contactId = thread?.id
        val eventAfter = after
        pollRunning = true
        worker.execute {
            val result = runCatching {
                if (foreground && !closed) {
                    val now = SystemClock.elapsedRealtime()
                    // Presence is sent on the first poll after sign-in and then at most once every
                    // 25 seconds.
                    if (lastPresence == 0L || now - lastPresence >= 25_000) {
                        api.presence(value)
                        lastPresence = now
                    }
                }
                // A stop during the presence call ends the poll with no result.
                if (!foreground || closed) return@runCatching null
                when (eventPage) {
                    Page.CONTACTS -> PollResult.Contacts(api.contacts(value))
                    Page.THREAD -> PollResult.Messages(
                        api.messages(value, checkNotNull(contactId), after = eventAfter),
                    )
                    else -> null
                }
            }
            // pollRunning stays true once closed, so no further poll starts.
            main.post {
                if (closed || WipeGuard.active) return@post
                pollRunning = false
                // Thread pages poll every 3 seconds and the contact list every 8 seconds. Failures
                // back off to 12 seconds.
                // A result for a page that has since been replaced lets the new page poll at once.
                var nextDelay = if (eventGeneration != generation) 0L else if (eventPage == Page.THREAD) 3_000L else 8_000L
                // Results for a page that has since been replaced are dropped
                if (
                    foreground &&
                    eventGeneration == generation &&
                    !actionRunning
                ) {
                    result.onSuccess { response ->
                        when (response) {
                            is PollResult.Contacts -> if (contactList != response.items) {
                                contactList = response.items
                                fillContactRows()
                            }

                            is PollResult.Messages -> {
                                // The first fetch of a thread decides hasEarlier; later fetches
                                // page forward, where hasMore means newer messages are waiting, so
                                // the next poll runs at once.
                                if (eventAfter == null) hasEarlier = response.page.hasMore
                                if (eventAfter != null && response.page.hasMore) nextDelay = 0
                                // The cursor moves to the last fetched id; an empty first fetch
                                // sets it to 0, so it becomes non-null and the empty label can
                                // show.
                                after = response.page.messages.lastOrNull()?.id ?: eventAfter ?: 0L
                                response.page.messages.forEach { messages[it.id] = it }
                                // The list is redrawn only on the first fetch or when something
                                // new arrived.
                                if (eventAfter == null || response.page.messages.isNotEmpty()) updateMessages()
                            }

                            null -> Unit
                        }
                        // A status left by a failed poll is cleared once polling succeeds again.
                        if (response != null && statusFromPoll) setStatus()
                    }.onFailure { error ->
                        nextDelay = 12_000
                        // An expired session is handled like any unauthorized action; other errors
                        // show only when no status is visible, so an action's error is not
                        // replaced.
                        if ((error as? OnlineFailure)?.code == "unauthorized") {
                            showFailure(error)
                        } else if (status.visibility != View.VISIBLE) {
                            setStatus(R.string.online_error_unavailable, error = true, fromPoll = true)
                        }
                    }
                }
                // On a page other than contacts or thread, schedulePoll posts nothing and polling
                // stops.
                schedulePoll(nextDelay)
            }
        }
    }

    /**
     * At most one action runs at a time; a call while one runs, after close or during a wipe is
     * ignored. work runs on the worker, and done or showFailure on the main thread.
     */
    private fun <T> perform(work: () -> T, done: (T) -> Unit) {
        if (closed || actionRunning || WipeGuard.active) return
        actionRunning = true
        setStatus(R.string.online_loading)
        worker.execute {
            val result = runCatching(work)
            main.post {
                if (closed || WipeGuard.active) return@post
                actionRunning = false
                setStatus()
                result.onSuccess(done).onFailure { showFailure(it) }
                // A poll follows every action so lists reflect what it changed.
                schedulePoll(0)
            }
        }
    }

    private fun showFailure(error: Throwable) {
        val code = (error as? OnlineFailure)?.code
        // An unauthorized reply signs the user out locally when signed in or restoring; the stored
        // session is cleared on the worker, not the main thread.
        if (code == "unauthorized" && (token != null || page == Page.SESSION)) {
            clearOnlineView()
            worker.execute {
                runCatching { sessionStore.clear() }
            }
            show(Page.EMAIL)
        }
        // Each server error code maps to its own message; unknown codes and failures without a
        // code use the generic unavailable message.
        setStatus(when (code) {
            "invalid_email" -> R.string.online_error_email
            "invalid_code" -> R.string.online_error_code
            "unauthorized" -> if (page == Page.CODE) {
                R.string.online_error_code
            } else {
                R.string.online_error_session
            }
            "expired_code" -> R.string.online_error_code
            "invalid_handle" -> R.string.online_error_handle
            "not_found" -> R.string.online_error_contact
            "not_contact" -> R.string.online_error_not_contact
            "handle_taken" -> R.string.online_error_taken
            "handle_immutable" -> R.string.online_error_immutable
            "invalid_message" -> R.string.online_error_message
            "rate_limited" -> R.string.online_error_rate
            "save_session" -> R.string.online_error_save_session
            else -> R.string.online_error_unavailable
        }, error = true)
    }

    /**
     * A null text hides the status; each call also records whether it came from a poll.
     */
    private fun setStatus(text: Int? = null, error: Boolean = false, fromPoll: Boolean = false) {
        statusFromPoll = fromPoll
        status.visibility = if (text == null) View.GONE else View.VISIBLE
        if (text != null) {
            status.setTextColor(color(if (error) R.color.danger else R.color.text_secondary))
            status.text = getString(text)
        }
    }

    /**
     * Each form page is a padded column inside a ScrollView that fills content.
     */
    private fun form(): LinearLayout {
        val view = column(dp(12))
        view.setPadding(resources.getDimensionPixelSize(R.dimen.screen_gutter), dp(12), resources.getDimensionPixelSize(R.dimen.screen_gutter), dp(24))
        val scroll = ScrollView(this).apply { addView(view) }
        content.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        return view
    }

    // Vertical stack that puts [space] pixels between its children
    private fun column(space: Int) = object : LinearLayout(this) {
        // The first child gets no top margin, and only LinearLayout params receive one.
        init { orientation = VERTICAL }
        override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
            if (childCount > 0 && params is LayoutParams) params.topMargin = space
            super.addView(child, index, params)
        }
    }

    private fun heading(value: Int) = label(value).apply {
        TextViewCompat.setTextAppearance(this, R.style.TextAppearance_App_Headline)
        ViewCompat.setAccessibilityHeading(this, true)
    }
    private fun label(value: Int, secondary: Boolean = false) = text(getString(value), secondary)
    private fun text(value: String, secondary: Boolean = false) = TextView(this).apply {
        TextViewCompat.setTextAppearance(this, R.style.TextAppearance_App_Body)
        setTextColor(color(if (secondary) R.color.text_secondary else R.color.text_primary))
        text = value
    }

    /**
     * Clicks do nothing while an action runs.
     */
    private fun button(value: Int, primary: Boolean = true, action: () -> Unit) = MaterialButton(this).apply {
        setText(value)
        isAllCaps = false
        minHeight = dp(48)
        cornerRadius = dp(24)
        backgroundTintList = ColorStateList.valueOf(
            color(if (primary) R.color.accent else R.color.surface_raised),
        )
        setTextColor(color(if (primary) R.color.on_accent else R.color.text_primary))
        setOnClickListener { if (!actionRunning) action() }
    }

    private fun field(
        hint: Int,
        inputType: Int = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        limit: Int,
        multiline: Boolean = false,
    ) = EditText(this).apply {
        setHint(hint)
        // A number field keeps TYPE_CLASS_NUMBER alone; other fields get the class text with the
        // given flags, plus multi-line when asked.
        this.inputType = if (inputType == InputType.TYPE_CLASS_NUMBER) inputType else {
            inputType or InputType.TYPE_CLASS_TEXT or
                if (multiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
        }
        isSingleLine = !multiline
        if (multiline) maxLines = 4
        minHeight = dp(52)
        setPadding(dp(14), dp(9), dp(14), dp(9))
        setTextColor(color(R.color.text_primary))
        setHintTextColor(color(R.color.text_secondary))
        setBackgroundResource(R.drawable.field_background)
        filters = arrayOf(InputFilter.LengthFilter(limit))
        // Typed text is not restored by the system's view state, and autofill is turned off for
        // these fields.
        isSaveEnabled = false
        @Suppress("DEPRECATION")
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
    }

    private fun shape(fill: Int, radius: Int) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = radius.toFloat()
    }

    private fun color(id: Int) = ContextCompat.getColor(this, id)
    /**
     * Rounds to the nearest pixel; at density 2.75, 16 becomes 44.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
    private fun handleLabel(handle: String) = getString(R.string.online_handle_value, handle)
    private fun normalizedHandle(field: EditText) = field.text.toString()
        .trim()
        .removePrefix("@")
        .lowercase(Locale.ROOT)
    /**
     * A blank display name falls back to the formatted handle.
     */
    private fun title(contact: OnlineContact) = contact.displayName?.takeIf { it.isNotBlank() }
        ?: handleLabel(contact.handle)

    companion object {
        /**
         * A run's setting (a system property) that points the online mode at another server, such
         * as a stand-in on this machine; without it the build's server is used.
         */
        const val BASE_URL_PROPERTY = "online.base_url"

        // The system property wins when set; otherwise the value from BuildConfig is used.
        private fun baseUrl() = System.getProperty(BASE_URL_PROPERTY) ?: BuildConfig.ONLINE_BASE_URL
    }
}
