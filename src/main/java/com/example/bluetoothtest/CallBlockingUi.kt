package com.example.bluetoothtest

import android.app.Activity
import android.content.Intent
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * The activity-facing front of blocking and reporting: dialogs, toasts and
 * the background work behind them, shared by the screens that offer them.
 */
object CallBlockingUi {

    /** Set once the user turns down the offer to block unknown callers. */
    private const val PREF_OFFER_DISMISSED = "block_unknown_offer_dismissed"

    /**
     * The contact's own name when there is a non-blank one, otherwise the
     * handle derived from [prefixHex].
     */
    fun nameFor(prefixHex: String, contactNames: Map<String, String>): String =
        contactNames[prefixHex]?.takeIf { it.isNotBlank() } ?: IdentityHandle.fromPrefixHex(prefixHex)

    /** Wire the Blocking section of the Settings page: switch, sub-page
     *  entry and the reset button. */
    fun bindSettings(activity: Activity) {
        // The same preferences file and "block_unknown_callers" key are written by the decline
        // offer and the decline-and-block dialog, so all three stay in step.
        val prefs = activity.getSharedPreferences("bluetooth_video_settings", Activity.MODE_PRIVATE)
        val switch = activity.findViewById<MaterialSwitch>(R.id.blockUnknownCallersSwitch)
        // The checked state is set before the listener is attached, so loading the current value
        // never writes it back to the preferences.
        switch.isChecked = CallBlocking.blockUnknown(activity)
        switch.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean("block_unknown_callers", on).apply()
        }
        activity.findViewById<View>(R.id.blockedPeopleButton).setOnClickListener {
            activity.startActivity(Intent(activity, BlockedPeopleActivity::class.java))
        }
        activity.findViewById<View>(R.id.blockedPeopleResetButton).setOnClickListener {
            confirmResetBlockList(activity) { refreshBlockListNote(activity) }
        }
        refreshBlockListNote(activity)
    }

    /** Shows the problem row beside the entry when the block list cannot be
     *  read; a failed check counts as unreadable. */
    fun refreshBlockListNote(activity: Activity) {
        val app = activity.applicationContext
        Thread {
            // A thrown check is treated as unreadable, so the problem row shows rather than hides
            // a failure.
            val unreadable = runCatching { BlockedPeople.isUnreadable(app) }.getOrDefault(true)
            activity.runOnUiThread {
                // The check can finish after the activity is gone; its views must not be touched
                // then.
                if (activity.isDestroyed) return@runOnUiThread
                // Hosts without this row in their layout are skipped quietly.
                val row = activity.findViewById<View?>(R.id.blockedPeopleProblemRow) ?: return@runOnUiThread
                // Only the unreadable flag matters here, so the entries are passed as an empty
                // list.
                row.visibility =
                    if (BlockListView.of(emptyList(), unreadable).showUnreadableNote) View.VISIBLE else View.GONE
            }
        }.start()
    }

    /**
     * Self-serve reset of the block list, behind a dialog so a stray tap
     * cannot reset it.
     */
    fun confirmResetBlockList(activity: Activity, onDone: () -> Unit = {}) {
        // A dialog cannot be shown on an activity that is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        MaterialAlertDialogBuilder(activity)
            .setIcon(R.drawable.ic_warning)
            .setTitle(R.string.blocked_people_reset_title)
            .setMessage(R.string.blocked_people_reset_message)
            .setPositiveButton(R.string.blocked_people_reset_action) { _, _ -> resetBlockList(activity, onDone) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * The block list cannot be read: say so and offer the reset.
     */
    fun showBlockListUnreadable(activity: Activity, onDone: () -> Unit = {}) {
        if (activity.isFinishing || activity.isDestroyed) return
        MaterialAlertDialogBuilder(activity)
            .setIcon(R.drawable.ic_warning)
            .setTitle(R.string.block_list_unreadable_title)
            .setMessage(R.string.block_failed_unreadable)
            .setPositiveButton(R.string.blocked_people_reset_action) { _, _ ->
                resetBlockList(activity, onDone)
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun resetBlockList(activity: Activity, onDone: () -> Unit) {
        // The store work gets the application context; the activity is used only to post the
        // result back.
        val app = activity.applicationContext
        Thread {
            val ok = BlockedPeople.reset(app)
            activity.runOnUiThread {
                if (activity.isDestroyed) return@runOnUiThread
                Toast.makeText(
                    activity,
                    if (ok) R.string.block_list_reset_done else R.string.block_list_reset_failed,
                    Toast.LENGTH_LONG,
                ).show()
                // Runs after both success and failure, so the caller can refresh either way.
                onDone()
            }
        }.start()
    }

    /**
     * "Report to locals". Without a fingerprint this falls back to the
     * decline-and-block path, which explains that blocking is not possible.
     */
    fun report(activity: Activity, fingerprint: IdentityFingerprint?, onDone: () -> Unit = {}) {
        if (fingerprint == null) {
            afterDeclineAndBlock(activity, null)
            return
        }
        Thread {
            // A thrown report counts the same as a refused one.
            val outcome = runCatching { LocalReporting.report(activity, fingerprint) }.getOrDefault(false)
            // The notifier is told only on success, from the worker thread, before the result is
            // posted back.
            if (outcome) ConversationNotifier.opened(
                activity.applicationContext,
                fingerprint.nodeId.toString(),
            )

            activity.runOnUiThread {
                if (activity.isDestroyed) return@runOnUiThread
                // On failure the caller's onDone is not run, because nothing changed.
                if (!outcome) {
                    Toast.makeText(activity, R.string.block_failed, Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                onDone()
                (activity as? MainActivity)?.localReportChanged()
                MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.report_done)
                    .setPositiveButton(R.string.action_close, null)
                    .show()
            }
        }.start()
    }

    fun confirmBlock(
        activity: Activity,
        fingerprint: IdentityFingerprint,
        name: String,
        onDone: () -> Unit = {},
    ) {
        val dialog = MaterialAlertDialogBuilder(activity)
            .setIcon(R.drawable.ic_warning)
            .setTitle(activity.getString(R.string.block_title, name))
            .setMessage(R.string.block_message)
            .setPositiveButton(R.string.block_action) { _, _ -> block(activity, fingerprint, name, onDone) }
            .setNegativeButton(R.string.action_cancel, null)
        // Reporting is offered only behind the local-reporting flag.
        if (DebugTunables.localReporting) {
            dialog.setNeutralButton(R.string.report_action) { _, _ -> report(activity, fingerprint, onDone) }
        }
        dialog.show()
    }

    fun block(
        activity: Activity,
        fingerprint: IdentityFingerprint,
        name: String,
        onDone: () -> Unit = {},
    ) {
        val app = activity.applicationContext
        Thread {
            val result = BlockedPeople.block(app, fingerprint)
            activity.runOnUiThread {
                if (activity.isDestroyed) return@runOnUiThread
                // An unreadable list gets the recovery dialog instead of a toast.
                if (BlockOutcome.of(result) == BlockOutcome.LIST_UNREADABLE) {
                    // No onDone is passed on, so a later reset from this dialog does not run the
                    // caller's callback a second time.
                    showBlockListUnreadable(activity)
                    // The caller still refreshes now, even though nothing was blocked.
                    onDone()
                    return@runOnUiThread
                }
                // The when has no else, so every BlockResult value must be handled here; a new
                // value will not compile until it gets a message.
                val message = when (result) {
                    BlockResult.BLOCKED -> activity.getString(R.string.block_done, name)
                    BlockResult.ALREADY_BLOCKED -> activity.getString(R.string.block_already, name)
                    BlockResult.FULL -> activity.getString(R.string.block_full)
                    BlockResult.STORE_UNREADABLE, BlockResult.UNAVAILABLE -> activity.getString(R.string.block_failed)
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                onDone()
            }
        }.start()
    }

    /**
     * Block from a Recent-calls row, using the call's stored fingerprint; a
     * missing or malformed one fails with a toast.
     */
    fun blockFromRecent(activity: Activity, call: RecentCall, name: String) {
        val fingerprint =
            if (call.fingerprintHex.length == 64) {
                runCatching { IdentityFingerprint.fromHex(call.fingerprintHex) }.getOrNull()
            } else {
                null
            }
        if (fingerprint == null) {
            Toast.makeText(activity, R.string.block_failed, Toast.LENGTH_LONG).show()
            return
        }
        if (!DebugTunables.localReporting) {
            confirmBlock(activity, fingerprint, name)
            return
        }
        // Flag on: let the user choose between blocking and reporting.
        MaterialAlertDialogBuilder(activity)
            .setTitle(name)
            .setItems(
                arrayOf(
                    activity.getString(R.string.block_action),
                    activity.getString(R.string.report_action),
                ),
            ) { _, choice ->
                if (choice == 0) confirmBlock(activity, fingerprint, name) else report(activity, fingerprint)
            }
            .show()
    }

    /**
     * After an incoming call was declined: if blocking unknown callers is off
     * and the offer has not been dismissed before, offer to turn it on.
     */
    fun offerBlockUnknownAfterDecline(activity: Activity) {
        val prefs = activity.getSharedPreferences("bluetooth_video_settings", Activity.MODE_PRIVATE)
        // Nothing is shown if blocking unknown callers is already on or the offer was dismissed
        // before.
        if (prefs.getBoolean("block_unknown_callers", false)) return
        if (prefs.getBoolean(PREF_OFFER_DISMISSED, false)) return
        if (activity.isFinishing || activity.isDestroyed) return

        MaterialAlertDialogBuilder(activity)
            .setMessage(R.string.declined_offer_block_unknown)
            .setPositiveButton(R.string.block_turn_on_unknown) { _, _ ->
                prefs.edit().putBoolean("block_unknown_callers", true).apply()
                Toast.makeText(activity, R.string.block_unknown_turned_on, Toast.LENGTH_LONG).show()
            }
            .setNegativeButton(R.string.crash_prompt_later) { _, _ ->
                // Remembered, so the offer is not shown again.
                prefs.edit().putBoolean(PREF_OFFER_DISMISSED, true).apply()
            }
            .show()
    }

    /**
     * Decline and block this caller. A pseudonymous caller, or one without a
     * fingerprint, cannot be blocked; the user is offered to block unknown
     * callers instead.
     */
    fun afterDeclineAndBlock(activity: Activity, caller: IncomingCaller?) {
        val fingerprint = caller?.fingerprint
        // A pseudonymous caller cannot be blocked even when a fingerprint is present.
        val canName = caller != null && !caller.pseudonymous && fingerprint != null

        if (!canName) {
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.block_not_possible_title)
                .setMessage(R.string.block_not_possible_message)
                .setPositiveButton(R.string.block_turn_on_unknown) { _, _ ->
                    activity.getSharedPreferences("bluetooth_video_settings", Activity.MODE_PRIVATE)
                        .edit().putBoolean("block_unknown_callers", true).apply()
                    Toast.makeText(activity, R.string.block_unknown_turned_on, Toast.LENGTH_LONG).show()
                }
                .setNegativeButton(R.string.action_close, null)
                .show()
            return
        }

        val app = activity.applicationContext
        Thread {
            // Resolve the name first, falling back to the handle when the
            // contact names cannot be read.
            val names = runCatching { SecurityUiBackend.current.contactNames(app) }.getOrDefault(emptyMap())
            val name = nameFor(fingerprint.nodePrefixHex, names)
            val result = BlockedPeople.block(app, fingerprint)
            activity.runOnUiThread {
                if (activity.isDestroyed) return@runOnUiThread
                if (BlockOutcome.of(result) == BlockOutcome.LIST_UNREADABLE) {
                    showBlockListUnreadable(activity)
                    // Unlike block(), this path has no onDone to run.
                    return@runOnUiThread
                }
                val message = when (result) {
                    // An already blocked caller gets the same message, because either way the
                    // caller ends up declined and blocked.
                    BlockResult.BLOCKED, BlockResult.ALREADY_BLOCKED ->
                        activity.getString(R.string.block_declined_and_blocked, name)
                    BlockResult.FULL -> activity.getString(R.string.block_full)
                    BlockResult.STORE_UNREADABLE, BlockResult.UNAVAILABLE -> activity.getString(R.string.block_failed)
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /**
     * Row for a blocked call in Recent calls, built from the person-row layout
     * with its call buttons hidden.
     */
    fun blockedRecentRow(activity: Activity, parent: ViewGroup, call: RecentCall): View {
        // The row is not attached here; the caller adds it to parent.
        val row = LayoutInflater.from(activity).inflate(R.layout.item_person_row, parent, false)
        // Minute resolution: for example, a call 90 seconds old reads as one minute ago.
        val ago = DateUtils.getRelativeTimeSpanString(
            call.atMs,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS,
        ).toString()
        val name = activity.getString(R.string.recent_blocked_call)

        row.findViewById<TextView>(R.id.personAvatar).apply {
            text = "!"
            backgroundTintList = ContextCompat.getColorStateList(activity, R.color.surface_variant)
        }
        row.findViewById<TextView>(R.id.personName).text = name
        row.findViewById<TextView>(R.id.personReach).apply {
            text = activity.getString(R.string.recent_blocked_call_detail, ago)
            // A blocked call has nothing to offer, so clear the row's icons.
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }
        row.findViewById<View>(R.id.personVoiceButton).visibility = View.GONE
        row.findViewById<View>(R.id.personVideoButton).visibility = View.GONE
        // Read by accessibility services as one item.
        row.contentDescription =
            "$name, ${activity.getString(R.string.recent_blocked_call_detail, ago)}"
        return row
    }
}
