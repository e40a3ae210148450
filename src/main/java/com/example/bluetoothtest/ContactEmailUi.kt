/*
 * Wires ContactEmail to an Activity: launch starts an ACTION_SENDTO intent for the URI and reports
 * false when no app can handle it, and fallback then shows a dialog with the address and a button
 * that copies it to the clipboard.
 */
package com.example.bluetoothtest

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Anywhere that invites the user to email support. */
object ContactEmailUi {

    fun open(activity: Activity, concern: Boolean = false) {
        ContactEmail.open(
            email = activity.getString(R.string.contact_email),
            concern = concern,
            launch = { action, uri ->
                try {
                    // Returning false only on ActivityNotFoundException is what sends ContactEmail
                    // to the dialog fallback; any other exception propagates.
                    activity.startActivity(
                        Intent(action, Uri.parse(uri))
                    )
                    true
                } catch (e: ActivityNotFoundException) {
                    false
                }
            },
            fallback = { email ->
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.contact_us)
                    .setMessage(email)
                    .setPositiveButton(R.string.action_copy) { _, _ ->
                        val cm = activity.getSystemService(ClipboardManager::class.java)
                        // The clipboard service may be null, in which case nothing is copied but
                        // the toast below still shows.
                        cm?.setPrimaryClip(
                            ClipData.newPlainText(
                                activity.getString(R.string.contact_us),
                                email,
                            )
                        )
                        Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton(R.string.action_close, null)
                    .show()
            },
        )
    }
}
