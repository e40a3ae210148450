/*
 * Builds the conversation list rows on a background thread and refreshes them every three seconds
 * while the list is on screen. update saves the latest contacts and nearby-prefix supplier, then
 * starts a build on the single worker thread unless one is already running. The worker reads
 * conversation summaries from the node, merges them with the contacts, and posts the result to the
 * main looper. There show replaces the rows and schedules the next tick. tick repeats update with
 * the saved inputs, and stop cancels the pending tick.
 */
package com.example.bluetoothtest

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ListView
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ConversationRowsController(
    private val context: Context,
    private val list: ListView,
    private val empty: View,
) {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mv2-rows").apply { isDaemon = true }
    }
    private val text = AndroidThreadText(context)
    private val time = AndroidThreadTime.create(context)
    private val busy = AtomicBoolean(false)
    private val adapter = ConversationRowAdapter(context)
    private var contacts: List<ContactEntry> = emptyList()
    private var nearby: () -> Set<String> = { emptySet() }
    private var scheduled = false
    var rows: List<ConversationRowModel> = emptyList()
        private set

    fun nodeIdAt(position: Int): String? = rows.getOrNull(position)?.nodeIdHex

    fun update(saved: List<ContactEntry>, nearbyPrefixes: () -> Set<String>) {
        contacts = saved
        nearby = nearbyPrefixes
        // Inputs are saved before this check, so a call made during a build is not lost: the next
        // tick rebuilds from them.
        if (!busy.compareAndSet(false, true)) return
        val refs = saved.map {
            ContactRef(it.nodeIdHex, it.title)
        }
        // The supplier is called here on the caller's thread, so the worker only sees this
        // snapshot.
        val prefixes = nearbyPrefixes()
        worker.execute {
            val built = try {
                // If the node cannot be obtained, the build still runs with an empty summary map.
                val node = runCatching { StoreForwardRuntime.node(context) }.getOrNull()
                val summaries = if (node?.v2 == null) {
                    emptyMap()
                } else {
                    ConversationIndex(node).summaries(true) { peer ->
                        node.exchangeRunning(peer)
                    }.associateBy { it.peer.toString() }
                }
                ConversationRows.build(refs, summaries, prefixes, text, time)
                    .filter { !LocalReporting.hidden(context, it.nodeIdHex) }
            } catch (_: Exception) {
                null
            } finally {
                busy.set(false)
            }
            main.post {
                if (built != null) show(built)
                // The next refresh is scheduled even when the build failed, so failures are
                // retried; the flag keeps only one tick pending.
                if (!scheduled) {
                    scheduled = true
                    main.postDelayed(tick, REFRESH_MS)
                }
            }
        }
    }

    fun stop() {
        main.removeCallbacks(tick)
        scheduled = false
    }

    private val tick = Runnable {
        scheduled = false
        // When the list is hidden, nothing is rebuilt or rescheduled, so refreshing stops until
        // update is called again.
        if (list.isShown) update(contacts, nearby)
    }

    private fun show(model: List<ConversationRowModel>) {
        rows = model
        if (list.adapter !== adapter) list.adapter = adapter
        adapter.submit(model)
        // The empty view is shown only when no rows remain after hidden entries are filtered out.
        empty.visibility = if (model.isEmpty()) View.VISIBLE else View.GONE
    }

    private companion object {
        const val REFRESH_MS = 3000L
    }
}
