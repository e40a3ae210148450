/*
 * Builds and runs the options sheet for one contact. The public show reads the block state, any
 * stored name claim and the reach hint on the worker executor, then returns to the main thread to
 * inflate the sheet and wire its rows. Every row dismisses the sheet before acting. Renaming,
 * unblocking and forgetting run on the worker and report back on the main thread with a toast and
 * onChanged, skipped once the activity is destroyed; claim acknowledgement runs there silently.
 * The last sheet shown is kept so dismissOpen can close it.
 */
package com.example.bluetoothtest

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ExecutorService

/**
 * The bottom sheet of one contact's options: calls, message, rename,
 * block, report, forget, and the confirm-by-scanning entry.
 *
 * [hintFor] says whether the contact gets a line and a
 * confirm-by-scanning row explaining how to reach them.
 */
class ContactActions(
    private val activity: AppCompatActivity,
    private val worker: ExecutorService,
    private val onChanged: () -> Unit,
    private val onCall: (ContactEntry, video: Boolean) -> Unit,
    private val hintFor: (ContactEntry) -> ContactReach.Hint = { ContactReach.Hint.RECOGNISABLE },
    /**
     * Opens a conversation with the contact. Null (no handler) leaves
     * the message row hidden.
     */
    private val onMessage: () -> ((ContactEntry) -> Unit)? = { null },
) {
    // Holds only the most recent sheet; showing another replaces the reference, and a sheet closed
    // by the user stays referenced until dismissOpen clears it.
    private var openSheet: BottomSheetDialog? = null

    /** Read the backend holder at use time rather than keeping a reference. */
    private val security: SecurityUi
        get() = SecurityUiBackend.current

    // Entry point: gathers the three lookups off the main thread so none of them blocks the UI,
    // then builds the sheet from their results.
    fun show(contact: ContactEntry) {
        val appContext = activity.applicationContext
        worker.execute {
            // Lookups fail soft: not blocked, no claim, the default hint.
            val blocked = runCatching {
                BlockedPeople.isBlocked(
                    appContext, IdentityFingerprint.fromHex(contact.fingerprintHex))
            }.getOrDefault(false)
            val claim = runCatching {
                ContactClaims.store(appContext)
                    .get(IdentityFingerprint.fromHex(contact.fingerprintHex))
            }.getOrNull()
            val hint = runCatching { hintFor(contact) }
                .getOrDefault(ContactReach.Hint.RECOGNISABLE)
            activity.runOnUiThread {
                // Building a dialog on a destroyed activity would fail, so a sheet whose lookups
                // finish after the activity is gone is never shown.
                if (!activity.isDestroyed) show(contact, blocked, claim, hint)
            }
        }
    }

    // Runs on the main thread with every lookup already resolved; nothing here touches storage
    // except through the row actions it wires.
    private fun show(
        contact: ContactEntry,
        blocked: Boolean,
        claim: ContactClaim?,
        hint: ContactReach.Hint,
    ) {
        val content = LayoutInflater.from(activity).inflate(R.layout.sheet_contact, null)
        val sheet = BottomSheetDialog(activity)
        // Medium date style in the device's default locale, taken from the millisecond time at
        // which the contact was verified.
        val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(contact.verifiedAtMs))
        val how = activity.getString(
            if (contact.viaQr) R.string.contacts_verified_qr
            else R.string.contacts_verified_code
        )
        content.findViewById<TextView>(R.id.contactSheetName).text = contact.title
        // The first format argument joins the verification method and date, for example "by QR, 3
        // Mar 2024", ahead of the handle and the grouped fingerprint.
        content.findViewById<TextView>(R.id.contactSheetDetail).text =
            activity.getString(R.string.contacts_detail,
                "$how, $date", contact.handle,
                IdentityFormat.groupedHex(contact.fingerprintHex))
        content.findViewById<TextView>(R.id.contactRowBlockTitle)
            .setText(if (blocked) R.string.blocked_people_unblock
                     else R.string.block_action)

        // Each row dismisses the sheet before running its action, so follow-up dialogs and screens
        // open with the sheet already closed.
        fun row(id: Int, action: () -> Unit) {
            content.findViewById<View>(id).setOnClickListener { sheet.dismiss(); action() }
        }
        // The claim line stays hidden unless there is a claimed name;
        // a claim that changed offers to use it or ignore it.
        val claimText = content.findViewById<TextView>(R.id.contactSheetClaim)
        val useRow = content.findViewById<View>(R.id.contactRowUseClaim)
        val ignoreRow = content.findViewById<View>(R.id.contactRowIgnoreClaim)
        // An empty claimed name counts as no claim, so a claim stored with "" takes the hidden
        // branch.
        val claimedName = claim?.claimedName?.takeIf { it.isNotEmpty() }
        when {
            claimedName == null -> claimText.visibility = View.GONE
            claim != null && claim.hasPendingChange -> {
                claimText.visibility = View.VISIBLE
                claimText.text = activity.getString(
                    R.string.contact_claim_changed, contact.title, claimedName)
                useRow.visibility = View.VISIBLE
                ignoreRow.visibility = View.VISIBLE
                // Parsed once here and shared by both claim rows.
                val fp = IdentityFingerprint.fromHex(contact.fingerprintHex)
                useRow.setOnClickListener {
                    sheet.dismiss()
                    // Both choices acknowledge the claim so the changed-name prompt stops; only
                    // the use row also queues the rename to the claimed name.
                    acknowledgeClaim(fp)
                    renameTo(contact, claimedName)
                }
                ignoreRow.setOnClickListener {
                    sheet.dismiss()
                    acknowledgeClaim(fp)
                }
            }
            else -> {
                claimText.visibility = View.VISIBLE
                claimText.text = activity.getString(
                    R.string.contact_claim_calls_themselves, claimedName)
            }
        }
        // Note when both sides have scanned each other's code.
        if (claim != null && claim.scannedBothWays) {
            // Appended after the text set above, so the detail line keeps the method, handle and
            // fingerprint and gains this line beneath them.
            val detail = content.findViewById<TextView>(R.id.contactSheetDetail)
            val line = activity.getString(R.string.contact_scanned_both_ways)
            detail.append("\n$line")
        }
        // The reach hint shares the one "confirm by scanning" row: a line
        // in the detail explains the ask and the row's title names it.
        // Other hints show nothing.
        val hintNote = when (hint) {
            // Each case pairs the explanatory line for the detail text with the title resource for
            // the confirm-by-scanning row.
            ContactReach.Hint.ASK_TO_SCAN -> activity.getString(
                R.string.contact_ask_scan_title, contact.title) to R.string.contact_show_my_code
            ContactReach.Hint.SCAN_AGAIN -> activity.getString(
                R.string.contact_not_recognised_title, contact.title) to R.string.contact_scan_again
            else -> null
        }
        if (hintNote != null) {
            // Appended after any scanned-both-ways line, so the detail order is base text, scanned
            // line, then hint line.
            content.findViewById<TextView>(R.id.contactSheetDetail).append("\n${hintNote.first}")
            content.findViewById<View>(R.id.contactRowScanConfirm).visibility = View.VISIBLE
            content.findViewById<TextView>(R.id.contactRowScanConfirmTitle).setText(hintNote.second)
            content.findViewById<View>(R.id.contactRowScanConfirm).setOnClickListener {
                sheet.dismiss()
                activity.startActivity(VerifyContactActivity.intent(activity))
            }
        }
        // The second argument selects video; voice and video share the one call callback.
        row(R.id.contactRowVoice) { onCall(contact, false) }
        row(R.id.contactRowVideo) { onCall(contact, true) }
        // The message row stays hidden without a handler.
        onMessage()?.let { openMessage ->
            content.findViewById<View>(R.id.contactRowMessage).visibility = View.VISIBLE
            // The handler is read from onMessage each time a sheet is built, so whether the row
            // shows can differ between sheets.
            row(R.id.contactRowMessage) { openMessage(contact) }
        }
        row(R.id.contactRowRename) { rename(contact) }
        // Toggles: same row, the title tracks whether the contact is blocked.
        row(R.id.contactRowBlock) { blockOrUnblock(contact, blocked) }
        // The report row shows only with the local reporting tunable on.
        content.findViewById<View>(R.id.contactRowReport).visibility =
            if (DebugTunables.localReporting) View.VISIBLE else View.GONE
        // The report row is wired even while hidden; it can only be clicked when the tunable made
        // it visible.
        row(R.id.contactRowReport) { CallBlockingUi.report(activity, IdentityFingerprint.fromHex(contact.fingerprintHex), onChanged) }
        row(R.id.contactRowRemove) { confirmForget(contact) }
        // Contacts not verified by QR can confirm by scanning when the
        // BVMID2 naming feature is on.
        if (!contact.viaQr && NamingFeatures.bvmid2On()) {
            content.findViewById<View>(R.id.contactRowScanConfirm).visibility = View.VISIBLE
            // When a hint already set up this row, this listener replaces that one; both dismiss
            // the sheet and open the same verification screen.
            row(R.id.contactRowScanConfirm) {
                activity.startActivity(VerifyContactActivity.intent(activity))
            }
        }

        // The sheet is shown only after every row is wired, and recorded afterwards for
        // dismissOpen.
        sheet.setContentView(content)
        sheet.show()
        openSheet = sheet
    }

    /** Close the sheet if it is up. */
    fun dismissOpen() {
        val sheet = openSheet
        // Checks isShowing so a sheet the user already closed is not dismissed again; the
        // reference is cleared in every case.
        if (sheet != null && sheet.isShowing) sheet.dismiss()
        openSheet = null
    }

    /** Mark the claim as acknowledged, so the sheet stops asking. */
    private fun acknowledgeClaim(fingerprint: IdentityFingerprint) {
        val appContext = activity.applicationContext
        worker.execute {
            // Runs on the worker with any failure swallowed, and nothing on screen refreshes
            // afterwards.
            runCatching { ContactClaims.store(appContext).acknowledge(fingerprint) }
        }
    }

    /**
     * Accept the claimed name through the same [SecurityUi.renameContact]
     * the typed-name path uses.
     */
    private fun renameTo(contact: ContactEntry, name: String) {
        val appContext = activity.applicationContext
        worker.execute {
            // The rename runs on the worker, and the toast and onChanged follow on the main
            // thread.
            val outcome = security.renameContact(appContext, contact.fingerprintHex, name)
            activity.runOnUiThread {
                if (activity.isDestroyed) return@runOnUiThread
                val message = when (outcome) {
                    RenameOutcome.RENAMED -> activity.getString(R.string.contact_saved, name)
                    RenameOutcome.NAME_TAKEN -> activity.getString(R.string.contact_name_taken)
                    RenameOutcome.INVALID_NAME -> activity.getString(R.string.contact_name_invalid)
                    else -> activity.getString(R.string.contact_gone)
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                onChanged()
            }
        }
    }

    // The blocked flag is the value read when the sheet opened, so the row reverses that state
    // rather than a fresh read.
    private fun blockOrUnblock(contact: ContactEntry, blocked: Boolean) {
        val fp = IdentityFingerprint.fromHex(contact.fingerprintHex)
        if (!blocked) {
            // Confirm the block, labelled with the contact's title.
            CallBlockingUi.confirmBlock(activity, fp, contact.title, onChanged)
            return
        }
        val appContext = activity.applicationContext
        worker.execute {
            BlockedPeople.unblock(appContext, fp)
            activity.runOnUiThread {
                if (activity.isDestroyed) return@runOnUiThread
                Toast.makeText(
                    activity,
                    activity.getString(R.string.blocked_people_unblocked, contact.title),
                    Toast.LENGTH_SHORT,
                ).show()
                // Runs only after the unblock call returns, so the refreshed list sees the new
                // state.
                onChanged()
            }
        }
    }

    // The dialog starts from the stored name rather than the displayed title, and nothing is
    // written until the user saves.
    private fun rename(contact: ContactEntry) {
        // The shared contact-name dialog, without the keep-longer-name choice.
        ContactNameDialog.show(
            activity = activity,
            titleRes = R.string.contacts_rename_title,
            messageRes = R.string.contacts_rename_message,
            initialName = contact.name,
            showKeepLongerNameChoice = false,
            confirmRes = R.string.action_save,
            cancelRes = R.string.action_cancel,
            onSave = { name ->
                val appContext = activity.applicationContext
                worker.execute {
                    val outcome = security.renameContact(appContext, contact.fingerprintHex, name)
                    activity.runOnUiThread {
                        if (activity.isDestroyed) return@runOnUiThread
                        // Every outcome has its own message here, including an unreadable store
                        // and an unavailable backend.
                        val message = when (outcome) {
                            RenameOutcome.RENAMED -> activity.getString(R.string.contact_saved, name)
                            RenameOutcome.NAME_TAKEN -> activity.getString(R.string.contact_name_taken)
                            RenameOutcome.INVALID_NAME -> activity.getString(R.string.contact_name_invalid)
                            RenameOutcome.NOT_FOUND -> activity.getString(R.string.contact_gone)
                            RenameOutcome.STORE_UNREADABLE -> activity.getString(R.string.verify_result_store_unreadable)
                            RenameOutcome.UNAVAILABLE -> activity.getString(R.string.verify_unavailable)
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                        onChanged()
                    }
                }
            },
        )
    }

    // Nothing is removed unless the user confirms; the cancel button has no handler and only
    // closes the dialog.
    private fun confirmForget(contact: ContactEntry) {
        MaterialAlertDialogBuilder(activity)
            .setIcon(R.drawable.ic_warning)
            .setTitle(activity.getString(R.string.contacts_forget_title, contact.title))
            .setMessage(R.string.contacts_forget_message)
            .setPositiveButton(R.string.contacts_forget) { _, _ ->
                val appContext = activity.applicationContext
                worker.execute {
                    // A false result means nothing was forgotten, so the user is told the contact
                    // is already gone, yet onChanged still runs to refresh the list.
                    val forgotten = security.forgetContact(appContext, contact.fingerprintHex)
                    activity.runOnUiThread {
                        if (activity.isDestroyed) return@runOnUiThread
                        if (!forgotten) {
                            Toast.makeText(activity, R.string.contact_gone, Toast.LENGTH_LONG).show()
                        }
                        onChanged()
                    }
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }
}
