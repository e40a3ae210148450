package com.example.bluetoothtest

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * One Android notification per conversation, grouped under a shared summary
 * entry. The content is re-derived from the thread store on every refresh;
 * muted or hidden peers get their entry canceled instead of posted.
 */
object ConversationNotifier {

    /**
     * This action is set on the mark-read broadcast intent that each child carries.
     */
    const val ACTION_MARK_READ = "io.github.meshlive.app.MV2_MARK_READ"

    /** Channel used for all message notifications. */
    const val CHANNEL_ID = "messages"

    /** Retired channel name, deleted whenever the current channel is set up. */
    private const val LEGACY_CHANNEL_ID = "new_messages"

    /** Fixed id of the group summary. */
    private const val SUMMARY_ID = 1100

    /** Id shared by every per-conversation child; children are told apart by
     * their tag ("mv2:" route derived from the own and the peer key). */
    private const val CHILD_ID = 1101

    /**
     * Children and summary share this key, so the system bundles them.
     */
    private const val GROUP_KEY = "mv2_messages"

    /** Per-peer count of completed incoming legacy messages not yet opened.
     * Cleared when the conversation is opened or marked read. */
    private val legacyUnread = ConcurrentHashMap<String, Int>()

    /** One serial daemon worker for the whole notifier, so refreshes and user
     * actions run in order and off the listener thread. */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mv2-notify").apply { isDaemon = true }
    }

    /** Refreshes (with alert) the peer's entry on every incoming message and
     * every completed legacy transfer. */
    fun install(context: Context, node: StoreForwardNode) {
        // The application context is captured, so the long-lived listener never holds the caller's
        // context.
        val app = context.applicationContext
        node.addCompletionListener { peer, event ->
            when (event) {
                is StoreForwardCompletion.V2Message ->
                    if (event.message.direction == MessageDirection.IN) {
                        // Only incoming v2 messages alert. Outgoing ones do not touch
                        // notifications here.
                        worker.execute { runBestEffortNotification(
                            "Message notification failed",
                        ) {
                            refresh(app, peer.toString(), alert = true)
                        } }
                    }
                is StoreForwardCompletion.Opened ->
                    worker.execute { runBestEffortNotification(
                        "Message notification failed",
                    ) {
                        // The first completed transfer stores 1, and each later one adds 1.
                        legacyUnread.merge(peer.toString(), 1, Int::plus)
                        refresh(app, peer.toString(), alert = true)
                    } }
                else -> {}
            }
        }
    }

    private fun runBestEffortNotification(
        message: String,
        block: () -> Unit,
    ) {
        // Every failure, Throwable included, stays inside the task. One failed refresh therefore
        // does not escape the worker or stop later queued work.
        try { block() } catch (e: Throwable) { logFailure(message, e) }
    }

    private fun logFailure(message: String, error: Throwable): Int =
        Log.w("BluetoothVideo", "$message: " + error.javaClass.simpleName)

    /** The peer's unread state may have changed. Silent (no heads-up).
     * Runs on the serial worker. */
    fun update(context: Context, peerHex: String) {
        val app = context.applicationContext
        worker.execute { runBestEffortNotification("Message notification failed") {
            refresh(app, peerHex, alert = false)
        } }
    }

    /** The user opened the conversation: the legacy counter is dropped right
     * away, the entry is canceled and the summary recomputed on the worker. */
    fun opened(context: Context, peerHex: String) {
        // The counter is cleared on the caller's thread before the cancel is queued. Any refresh
        // already waiting on the worker therefore reads zero.
        legacyUnread.remove(peerHex)
        val app = context.applicationContext
        worker.execute { runBestEffortNotification("Message notification failed") {
            cancelPeer(app, peerHex)
        } }
    }

    /** Drops every per-peer legacy counter. */
    fun resetCounts() { legacyUnread.clear() }

    private fun canPost(context: Context, manager: NotificationManager): Boolean {
        if (!manager.areNotificationsEnabled()) return false
        // Below API 33 there is no runtime notification permission. From 33 on, POST_NOTIFICATIONS
        // must be granted.
        return Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    }

    /** Creates the message channel with names from the active language and
     * removes the retired channel. */
    private fun ensureChannel(localized: Context, manager: NotificationManager) {
        val name = localized.getString(R.string.mv2_ui_notify_channel_name)
        val description = localized.getString(R.string.mv2_ui_notify_channel_description)
        val channel = NotificationChannel(
            CHANNEL_ID,
            name,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            this.description = description
            setShowBadge(true)
            // On a secure lock screen, this channel shows only the public version of its
            // notifications.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannel(channel)
        // A failure to delete the retired channel is ignored, so posting on the current channel
        // still goes ahead.
        try { manager.deleteNotificationChannel(LEGACY_CHANNEL_ID) } catch (_: Throwable) {}
    }

    private fun cancelPeer(context: Context, peerHex: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return
        val node = StoreForwardRuntime.nodeIfOpen()
        val ownId = node?.nodeId
        val peer = runCatching {
            NodeId.fromBytes(hexToBytes(peerHex))
        }.getOrNull()
        // If the node is closed or the hex does not parse, no child is canceled, but the summary
        // is still recomputed.
        if (ownId != null && peer != null) {
            val conversationHex = ConversationRoute.conversationHex(
                ownId, peer,
            )
            manager.cancel(ConversationRoute.tag(conversationHex), CHILD_ID)
        }
        refreshSummary(context, manager)
    }

    private fun refresh(context: Context, peerHex: String, alert: Boolean) {
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return
        // Without an open node, a v2 engine or a parsable peer, nothing changes, not even the
        // summary.
        val node = StoreForwardRuntime.nodeIfOpen() ?: return
        val engine = node.v2 ?: return
        val peer = runCatching {
            NodeId.fromBytes(hexToBytes(peerHex))
        }.getOrNull() ?: return
        // Mute and hidden state may not be loaded yet. The refresh then re-queues itself on the
        // worker once both have loaded and returns, so nothing is posted before it is known
        // whether the peer is muted or hidden.
        if (!ChatMute.isLoaded(context) || !LocalReporting.isLoaded(context)) {
            ChatMute.whenLoaded(context) {
                LocalReporting.whenLoaded(context) {
                    worker.execute {
                        runBestEffortNotification("Message notification failed") {
                            refresh(context, peerHex, alert)
                        }
                    }
                }
            }
            return
        }
        // A muted or hidden peer never gets an entry. An existing one is canceled and the summary
        // is recomputed.
        if (ChatMute.isMuted(context, peerHex) ||
            LocalReporting.hidden(context, peerHex)) {
            cancelPeer(context, peerHex)
            return
        }
        val ownId = node.nodeId
        val stableHex = ConversationRoute.conversationHex(ownId, peer)
        val tag = ConversationRoute.tag(stableHex)
        // Only an accepted contact contributes unread messages.
        val contact = node.contacts.get(peer)
            ?.takeIf { it.state == ContactState.ACCEPTED }
        // A peer that is not an accepted contact gets no snapshots and a legacy count of zero,
        // whatever is stored. The plan then decides from empty content.
        val snapshots = contact?.let {
            engine.threads.forPeer(peerHex)
                .filter { it.direction == MessageDirection.IN &&
                    it.readAtMs == 0L }
                .map(ConversationNotificationRules::unreadOf)
        } ?: emptyList()
        val legacyCount =
            if (contact != null)
                legacyUnread[peerHex] ?: 0
            else 0

        val names = runCatching {
            SecurityUiBackend.current.contactNames(context)
        }.getOrDefault(emptyMap())
        val localized = AppLanguage.localized(context)
        val threadText = AndroidThreadText(localized)
        // Contact names are keyed by the first 12 hex characters of the peer key.
        val name = ThreadNaming.title(peerHex, names[peerHex.take(12)])
        val content = ConversationNotificationRules.content(
            name,
            snapshots,
            legacyCount,
            NotificationPrivacy.showPeerNames(context),
            localized.getString(R.string.app_name),
            threadText,
        )
        val chat = StoreForwardRuntime.chatIfCreated()
        val presence = chat?.presence
        val suppressed =
            ConversationNotificationRules.suppressed(
                presence?.getAppForeground() == true,
                presence?.interest(peer) == ChatInterest.OPEN,
            )
        // If the active list cannot be read, the entry is treated as not yet shown.
        val existing = runCatching {
            manager.activeNotifications.any {
                it.tag == tag && it.id == CHILD_ID
            }
        }.getOrDefault(false)
        when (val plan = ConversationNotificationRules.plan(
            content,
            suppressed,
            canPost(context, manager),
            alert,
            existing,
        )) {
            // Only this conversation's child is removed. The summary is recomputed below.
            NotifyPlan.Cancel -> manager.cancel(tag, CHILD_ID)
            NotifyPlan.Skip -> {}
            is NotifyPlan.Post -> {
                ensureChannel(localized, manager)
                manager.notify(
                    tag,
                    CHILD_ID,
                    build(localized, plan.content, stableHex, plan.alert),
                )
            }
        }
        refreshSummary(context, manager)
    }

    private fun contentIntent(context: Context, stableHex: String?): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        ).apply {
            // Stable conversation route for the host to open.
            if (stableHex != null)
                putExtra("mv2_open_conversation", stableHex)
        }
        // A distinct per-conversation request code keeps two live
        // conversations' tap targets from aliasing one cached PendingIntent.
        val code = stableHex?.let(ConversationRoute::requestCode) ?: 0
        return PendingIntent.getActivity(
            context,
            code,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun build(
        context: Context,
        content: NotificationContent,
        stableHex: String,
        alert: Boolean,
    ): Notification {
        // On a secure lock screen, this reduced public variant replaces the private title and
        // text.
        val publicVersion =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.salve_notification_mark)
                .setContentTitle(content.publicTitle)
                .setContentText(content.publicText).build()
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.salve_notification_mark)
            .setContentTitle(content.title)
            .setContentText(content.text)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setGroup(GROUP_KEY)
            .setGroupAlertBehavior(
                NotificationCompat.GROUP_ALERT_CHILDREN,
            )
            .setOnlyAlertOnce(!alert)
            .setAutoCancel(true)
            .setNumber(content.count)
            .setContentIntent(contentIntent(context, stableHex))
        // The mark-read broadcast reuses the conversation's request code. It does not alias the
        // tap target, because that one is an activity PendingIntent.
        if (content.markReadAllowed) {
            builder.addAction(
                0,
                context.getString(R.string.mv2_ui_notify_mark_read),
                PendingIntent.getBroadcast(
                    context,
                    ConversationRoute.requestCode(stableHex),
                    Intent(context,
                        MessageNotificationReceiver::class.java)
                        .setAction(ACTION_MARK_READ)
                        .putExtra("mv2_open_conversation", stableHex),
                    PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        return builder.build()
    }

    /** Keeps the group summary aligned with the currently visible child
     * notifications; canceled when there are none. */
    private fun refreshSummary(
        context: Context,
        manager: NotificationManager,
    ) {
        // If the active list cannot be read, there are no children, and the summary is canceled.
        val children = runCatching {
            manager.activeNotifications
                .filter { it.id == CHILD_ID &&
                    it.tag?.startsWith("mv2:") == true }
        }.getOrDefault(emptyList())
        if (children.isEmpty()) {
            // The summary is posted without a tag, so it is canceled without one.
            manager.cancel(SUMMARY_ID)
            return
        }
        // A child whose number is 0 still counts as one message. For example, children with
        // numbers 3, 0 and 2 give a total of 6.
        val total = children.sumOf {
            maxOf(it.notification.number, 1)
        }
        val localized = AppLanguage.localized(context)
        // Exactly one message uses the singular string. Any other total goes into the plural
        // format.
        val summary = if (total == 1) localized.getString(R.string.mv2_ui_notify_new_message)
        else localized.getString(R.string.mv2_ui_notify_new_messages, total)
        val appName = localized.getString(R.string.app_name)
        val publicVersion =
            NotificationCompat.Builder(localized, CHANNEL_ID)
                .setSmallIcon(R.drawable.salve_notification_mark)
                .setContentTitle(appName)
                .setContentText(summary).build()
        manager.notify(
            SUMMARY_ID,
            NotificationCompat.Builder(localized, CHANNEL_ID)
                .setSmallIcon(R.drawable.salve_notification_mark)
                .setContentTitle(appName)
                .setContentText(summary)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setGroup(GROUP_KEY)
                .setGroupSummary(true)
                .setGroupAlertBehavior(
                    NotificationCompat.GROUP_ALERT_CHILDREN,
                )
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(contentIntent(context, null))
                .build(),
        )
    }

    /** Contacts changed: every visible child is re-resolved against the
     * accepted contacts; unresolvable ones are canceled, the rest refreshed
     * silently. */
    fun contactsChanged(context: Context) {
        val app = context.applicationContext
        worker.execute { runBestEffortNotification("Message notification failed") {
            // This body already runs on the worker, so refresh is called inline rather than queued
            // again.
            val manager = app.getSystemService(NotificationManager::class.java) ?: return@runBestEffortNotification
            val node = StoreForwardRuntime.nodeIfOpen()
                ?: return@runBestEffortNotification
            val accepted = node.contacts.accepted().map { it.nodeId }
            manager.activeNotifications
                .filter { it.id == CHILD_ID
                    && it.tag?.startsWith("mv2:") == true }
                .forEach { child ->
                    val stable =
                        ConversationRoute.resolve(
                            child.tag.removePrefix("mv2:"),
                            node.nodeId,
                            accepted,
                        )
                    // If a route no longer resolves against the accepted contacts, its child is
                    // canceled directly.
                    if (stable == null) {
                        manager.cancel(child.tag, CHILD_ID)
                    } else {
                        refresh(app, stable.toString(), alert = false)
                    }
                }
            // Each refresh recomputes the summary itself. This final pass covers the case where
            // every child was only canceled.
            refreshSummary(app, manager)
        } }
    }

    /** Notification mark-as-read: every unread message incoming from the
     * routed peer becomes read, then the entry re-derives silently. A route
     * that no longer names an accepted peer fails to resolve and is ignored. */
    fun markReadFromNotification(context: Context, conversation: String?) {
        val node = StoreForwardRuntime.nodeIfOpen() ?: return
        val engine = node.v2 ?: return
        val accepted = node.contacts.accepted().map { it.nodeId }
        val peer = ConversationRoute.resolve(
            conversation,
            node.nodeId,
            accepted,
        ) ?: return
        // A message that fails to mark is skipped, so the remaining unread messages are still
        // marked.
        engine.threads.forPeer(peer.toString())
            .filter { it.direction == MessageDirection.IN && it.readAtMs == 0L }
            .forEach { try { engine.markRead(it.id) }
                catch (_: Throwable) {} }
        // The legacy counter is dropped together with the v2 unread messages, so the silent
        // refresh can show nothing stale.
        legacyUnread.remove(peer.toString())
        val app = context.applicationContext
        // Re-derived on the serial worker, after any refresh already queued there.
        worker.execute { runBestEffortNotification("Message notification failed") {
            refresh(app, peer.toString(), alert = false)
        } }
    }
}
