package com.example.bluetoothtest

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.app.Activity
import android.util.Log
import java.io.File
import javax.crypto.SecretKey
import kotlin.ranges.coerceAtLeast

/**
 * Process-wide holder of the store-and-forward node, the chat controller and the
 * outbox ledger.
 *
 * All on-disk files live under [Context.noBackupFilesDir]/store-forward.
 */
object StoreForwardRuntime {

    @Volatile
    private var node: StoreForwardNode? = null

    @Volatile
    private var outbox: OutboxAttemptLedger? = null

    /// The open node, or null before it is created.
    fun nodeIfOpen(): StoreForwardNode? = node

    /// The chat if it has been created, without creating it.
    fun chatIfCreated(): ChatSessionController? = chatController

    fun node(context: Context): StoreForwardNode {
        // wipe may never silently reopen protected chat storage
        WipeGuard.check("store-and-forward")
        // The unlocked read serves the common case; the second null check under the lock means
        // only one thread ever opens a node.
        return node ?: synchronized(this) {
            WipeGuard.check("store-and-forward")
            // Checked again under the lock: a wipe that ran while this thread waited for the lock
            // must not be followed by a reopen.
            node ?: open(context.applicationContext).also { node = it }
        }
    }

    /// Drops every in-memory store/forward holder and revokes the open v2 tables for a wipe.
    internal fun clearForWipe() {
        // Runs outside the lock, before the holders are nulled below.
        MessagingV2Opens.table.revokeAll()
        ConversationNotifier.resetCounts()
        synchronized(this) {
            node = null
            outbox = null
            // Clear the chat's presence before dropping the controller.
            chatController?.presence?.clear()
            chatController = null
        }
    }

    @Volatile
    private var chatController: ChatSessionController? = null

    // Foreground tracker registered by the most recent createChat call.
    private var lifecycleCallbacks: android.app.Application.ActivityLifecycleCallbacks? = null

    fun chat(context: Context): ChatSessionController? {
        if (!MessagingV2Feature.enabled) return null
        // Lock-free fast path; the lock below only guards first creation.
        chatController?.let { return it }
        // Chat only runs on a node that carries a v2 manager.
        val node = node(context)
        // The node stays open even when this returns null.
        if (node.v2 == null) return null
        return synchronized(this) {
            // Rechecked under the lock so two callers never build two controllers with two
            // registered trackers.
            chatController ?: createChat(context.applicationContext, node).also { chatController = it }
        }
    }

    private fun createChat(
        appContext: Context,
        node: StoreForwardNode,
    ): ChatSessionController {
        // Monotonic milliseconds (nanoTime / 1,000,000), so wall-clock changes do not shift
        // presence timing.
        val presence = ChatPresence(nowMs = { System.nanoTime() / 1_000_000L })
        val application = appContext as? android.app.Application
        if (application != null) {
            // Unregisters the tracker from an earlier createChat, so a chat recreated after a wipe
            // does not leave an old tracker updating a dropped presence.
            lifecycleCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }
            // started-activity count, updated by the lifecycle callbacks on the main thread
            var startedActivities = if (
                ActivityManager.RunningAppProcessInfo()
                    .also { runCatching { ActivityManager.getMyMemoryState(it) } }.importance <=
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
            ) {
                // the process is already visible, so an activity started before the callbacks could register
                1
            } else {
                0
            }
            // Run once with the state now, keep the tracker in step with the callbacks after.
            presence.setAppForeground(startedActivities > 0)
            val callbacks =
                object : android.app.Application.ActivityLifecycleCallbacks {
                    override fun onActivityCreated(
                        activity: Activity,
                        savedInstanceState: Bundle?,
                    ) = Unit

                    override fun onActivityStarted(activity: Activity) {
                        startedActivities += 1
                        presence.setAppForeground(true)
                    }

                    override fun onActivityResumed(activity: Activity) = Unit

                    override fun onActivityPaused(activity: Activity) = Unit

                    override fun onActivityStopped(activity: Activity) {
                        // Clamped at zero because a stop can arrive for an activity started before
                        // registration while the seed was 0; without the clamp the count would
                        // reach -1 and the next start would still read as background.
                        startedActivities = (startedActivities - 1).coerceAtLeast(0)
                        presence.setAppForeground(startedActivities > 0)
                    }

                    override fun onActivitySaveInstanceState(
                        activity: Activity,
                        outState: Bundle,
                    ) = Unit

                    override fun onActivityDestroyed(activity: Activity) = Unit
                }
            application.registerActivityLifecycleCallbacks(callbacks)
            lifecycleCallbacks = callbacks
        }
        val log: (String) -> Unit = { message -> Log.i("BluetoothVideo", message) }
        return ChatSessionController(node, presence, nowMs = { System.nanoTime() / 1_000_000L }, log = log)
    }

    /// The durable send-attempt ledger. Its key comes from the same at-rest key source
    /// as the mailboxes (StoreForwardAtRestKey).
    fun outboxLedger(context: Context): OutboxAttemptLedger {
        WipeGuard.check("store-and-forward")
        return outbox ?: synchronized(this) {
            // Rechecked under the lock for the same reason as in node(), so a finished wipe is
            // never followed by a new ledger.
            WipeGuard.check("store-and-forward")
            outbox ?: run {
                // The key is read once and the cipher lambda returns that same array on every
                // call.
                val keyBytes = StoreForwardAtRestKey.get()
                val root = root(context.applicationContext)
                OutboxAttemptLedger(
                    file = File(root, "outbox-attempts.properties"),
                    cipher = AesGcmAtRestCipher { keyBytes },
                ).also { outbox = it }
            }
        }
    }

    fun root(context: Context): File {
        WipeGuard.check("store-and-forward storage")
        // mkdirs runs on every call; on an existing directory it does nothing.
        return File(context.noBackupFilesDir, "store-forward").apply { mkdirs() }
    }

    private fun open(context: Context): StoreForwardNode {
        val root = root(context)
        // The same at-rest key source as the outbox ledger.
        val keyBytes = StoreForwardAtRestKey.get()
        val cipher = AesGcmAtRestCipher { keyBytes }
        val mailboxKey = AndroidMailboxKeyStore(root, cipher).getOrCreate()
        // v2 limits follow the selected options, with read receipts taken from their own setting.
        val v2 =
            if (MessagingV2Feature.enabled) {
                MessagingV2Setup(
                    MessagingV2Options.current.applyTo(MessagingV2Limits())
                        .copy(readReceipts = MessagingV2Options.readReceipts),
                    { root.usableSpace },
                )
            } else {
                null
            }
        // A missing or failing identity store just leaves v2 without a verified directory.
        val directory =
            v2?.let {
                runCatching { VerifiedStoreDirectory(IdentityVerification.get(context).store) }.getOrNull()
            }
        val limits = StoreForwardLimits()
        // Outside message-progress benchmarks this timeout follows the session timeout.
        val nodeLimits =
            if (DebugTunables.messageProgressTotal) {
                limits
            } else {
                limits.copy(sessionHardCapMs = limits.sessionTimeoutMs)
            }
        val identityStore = AndroidNodeIdentityStore().getOrCreate()
        val node =
            StoreForwardNode.open(
                root = root,
                identity = identityStore,
                mailbox = mailboxKey,
                cipher = cipher,
                limits = nodeLimits,
                messagingV2 = v2,
                verifiedDirectory = directory,
            )
        if (node.v2 != null) {
            ConversationNotifier.install(context, node)
            // Daemon thread, so the migration never keeps the process alive, and open returns
            // without waiting for it.
            Thread({ backfillMigration(node) }, "MessagingV2Migration").apply { isDaemon = true }.start()
        }
        return node
    }

    /// Runs the v2 migration, logs its report, then reconciles contacts.
    private fun backfillMigration(node: StoreForwardNode) {
        val labeled = runCatching { MessagingV2Migration.run(node) }
        labeled.onSuccess { report ->
            Log.i(
                "BluetoothVideo",
                "BENCHMARK message_v2 migration resealed=${report.resealed} " +
                    "skipped=${report.skipped} finished=${report.finishedRemovals}",
            )
        }
        labeled.exceptionOrNull()?.let { Log.w("BluetoothVideo", "BENCHMARK message_v2 migration failed: ${it.message}") }
        // Reconciliation runs whether or not the migration failed, and its own failure is
        // swallowed.
        runCatching { node.reconcileContacts() }
    }
}
