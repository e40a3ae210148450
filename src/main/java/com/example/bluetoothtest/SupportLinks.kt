package com.example.bluetoothtest

import android.content.Intent
import android.net.Uri

/**
 * Target of the "Report a bug" link. With no issues URL configured,
 * [reportBugIntent] returns null.
 */
object SupportLinks {

    /** The issue-tracker URL, or null when none is configured. */
    val ISSUES_URL: String? = null

    fun reportBugIntent(): Intent? {
        // ISSUES_URL is null, so this returns null and callers must handle the missing link.
        val url = ISSUES_URL ?: return null
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }
}
