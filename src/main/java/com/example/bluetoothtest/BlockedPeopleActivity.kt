/*
 * Shows the block list and lets the user unblock people or reset an unreadable list. All store
 * reads and writes run on one background thread, and their results are posted back to the UI
 * thread. There, show() replaces the rows, the `people` snapshot and the notices together. Every
 * resume, confirmed unblock and finished reset triggers a fresh reload, so the screen always
 * reflects the store after each change.
 */
package com.example.bluetoothtest

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Blocked people (Settings → Blocking): the list from [BlockedPeople], a tap unblocks after
 * confirming; the empty state, or the unreadable notice with its reset ([BlockListView]).
 */
class BlockedPeopleActivity : AppCompatActivity() {
    /**
     * A single thread runs reloads and unblocks one at a time in the order they were queued, so a
     * reload queued after an unblock reads the list that unblock left behind.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var people: List<BlockedPerson> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_people)
        findViewById<View>(R.id.blockedBackButton).setOnClickListener { finish() }
        findViewById<View>(R.id.blockedResetButton).setOnClickListener {
            CallBlockingUi.confirmResetBlockList(this) { reload() }
        }
        // Tapped positions index into `people`, the snapshot behind the current rows; a position
        // missing from it does nothing.
        findViewById<ListView>(R.id.blockedList).setOnItemClickListener { _, _, position, _ ->
            people.getOrNull(position)?.let(::confirmUnblock)
        }
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    override fun onDestroy() {
        // Queued tasks may still finish after this, which is why each UI callback checks
        // isDestroyed first.
        worker.shutdown()
        super.onDestroy()
    }

    private fun reload() {
        val app = applicationContext
        worker.execute {
            // A failed read counts as unreadable, so the notice and its reset show.
            val unreadable = runCatching { BlockedPeople.isUnreadable(app) }.getOrDefault(true)
            val list = runCatching { BlockedPeople.list(app) }.getOrDefault(emptyList())
            // The UI is only touched on the main thread, and not at all once the activity is gone.
            runOnUiThread { if (!isDestroyed) show(list, unreadable) }
        }
    }

    private fun show(list: List<BlockedPerson>, unreadable: Boolean) {
        // The snapshot is replaced together with the adapter so tap positions keep matching the
        // rows shown.
        people = list
        val view = BlockListView.of(list, unreadable)
        findViewById<View>(R.id.blockedStoreProblem).isVisible = view.showUnreadableNote
        findViewById<View>(R.id.blockedEmptyView).isVisible = view.showEmptyState
        val dates = DateFormat.getDateInstance(DateFormat.MEDIUM)
        val rows = list.map { person ->
            val since = getString(R.string.blocked_people_row_since, dates.format(Date(person.blockedAtMs)))
            getString(R.string.blocked_people_row_description, person.handle, since)
        }
        findViewById<ListView>(R.id.blockedList).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    private fun confirmUnblock(person: BlockedPerson) {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.blocked_people_unblock_title, person.handle))
            .setMessage(R.string.blocked_people_unblock_message)
            .setPositiveButton(R.string.blocked_people_unblock) { _, _ -> unblock(person) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun unblock(person: BlockedPerson) {
        val app = applicationContext
        worker.execute {
            // No runCatching here, because BlockedPeople.unblock already turns a failed store into
            // false.
            val done = BlockedPeople.unblock(app, person.fingerprint)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // Not done means it was no longer blocked or the list went unreadable: the reload
                // shows either.
                if (done) {
                    Toast.makeText(
                        this,
                        getString(R.string.blocked_people_unblocked, person.handle),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                // Reloading on either outcome brings the rows and notices in line with the store.
                reload()
            }
        }
    }
}
