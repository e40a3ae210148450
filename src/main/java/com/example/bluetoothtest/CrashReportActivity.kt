/*
 * Decides what happens at app start when a crash report is waiting. With no report it goes
 * straight to MainActivity. Otherwise a non-cancelable dialog lets the user share the report,
 * postpone it or turn reports off for good. Every choice ends in continueToApp, which launches
 * MainActivity and finishes this activity. Share and later both move the report aside with
 * markShown, so it is offered only once.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class CrashReportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dir = CrashReports.dir(this)
        // pending returns null for a missing or unreadable file, so a read error also skips the
        // prompt.
        if (CrashReports.pending(dir) == null) {
            continueToApp(null)
            return
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.crash_prompt_title)
            .setMessage(R.string.crash_prompt_text)
            .setCancelable(false)
            .setPositiveButton(R.string.crash_prompt_share) { _, _ ->
                // If diagnostics fail, share a failure block with the last
                // crash instead, so the export can't be mistaken for a
                // healthy app.
                val hooks = runCatching { DiagnosticsUiBackend.current.build(applicationContext) }
                    .getOrElse { error -> CrashReports.diagnosticsFallback(error, dir) }
                // Shown before the share sheet is even handed over — if that
                // sheet fails to appear, this report must not offer itself
                // again either.
                CrashReports.markShown(dir)
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_export_subject))
                    .putExtra(Intent.EXTRA_TEXT, hooks)
                continueToApp(Intent.createChooser(send, getString(R.string.help_export)))
            }
            .setNegativeButton(R.string.crash_prompt_later) { _, _ ->
                CrashReports.markShown(dir)
                continueToApp(null)
            }
            .setNeutralButton(R.string.crash_prompt_never) { _, _ ->
                CrashReports.disable(this)
                continueToApp(null)
            }
            .show()
    }

    private fun continueToApp(chooser: Intent?) {
        val main = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        runCatching {
            // startActivities places the chooser above MainActivity, so leaving the share sheet
            // returns to the app.
            if (chooser != null) startActivities(arrayOf(main, chooser))
            else startActivity(main)
        }.onFailure {
            // If the pair cannot start, MainActivity alone is retried. A second failure is
            // swallowed, and this activity still finishes.
            runCatching { startActivity(main) }
        }
        finish()
    }

    companion object {
        fun intent(context: Context): Intent = Intent(context, CrashReportActivity::class.java)
    }
}
