/*
 * Displays a failure message, passed in the launching intent, with a retry button and an App info
 * button. The companion's intent() builds that message from a WipeReport. Retry asks EmergencyWipe
 * whether a wipe is still pending. If so, it resumes the wipe, then either opens MainActivity on a
 * complete report or shows the new report's message. Opening the app starts MainActivity in a
 * cleared task and finishes this screen.
 */
package com.example.bluetoothtest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shown when an emergency wipe did not complete. The only ways out are a completed resume via the
 * retry button ([MainActivity] starts) or the explicit "App info" action.
 */
class WipeIncompleteActivity : Activity() {

    private lateinit var message: TextView

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context here means every resource and string lookup in onCreate uses
        // the AppLanguage-localized context.
        super.attachBaseContext(AppLanguage.localized(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        // Converts by truncation: at density 2.75, dp(24) is 66 pixels.
        fun dp(value: Int) = (value * density).toInt()

        message = TextView(this).apply {
            // Falls back to the platform's unknown-name string when the activity is started
            // without the extra.
            text = intent.getStringExtra(EXTRA_MESSAGE) ?: getString(android.R.string.unknownName)
            textSize = 16f
        }
        val retry = Button(this).apply {
            setText(R.string.wipe_incomplete_retry)
            setOnClickListener { this@WipeIncompleteActivity.retry() }
        }
        val appInfo = Button(this).apply {
            setText(R.string.wipe_incomplete_app_info)
            setOnClickListener {
                startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)
                ))
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(TextView(context).apply {
                setText(R.string.wipe_incomplete_title)
                textSize = 22f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            addView(message)
            addView(retry)
            addView(appInfo)
        })
    }

    private fun retry() {
        // Resume the pending wipe if one is still recorded; otherwise the app can open directly.
        if (EmergencyWipe.isPending(this)) {
            val report = EmergencyWipe.resumePendingWipe(this)
            if (report.complete) {
                openApp()
            } else {
                // The activity stays open with the updated message, so retry can be pressed again.
                message.text = EmergencyWipe.incompleteMessage(report, this)
            }
        } else {
            openApp()
        }
    }

    private fun openApp() {
        // CLEAR_TASK with NEW_TASK empties the existing task first, so MainActivity becomes its
        // root.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    companion object {
        private const val EXTRA_MESSAGE = "message"

        /**
         * The message text is computed at intent creation, using the caller's context for its
         * language.
         */
        fun intent(context: Context, report: WipeReport): Intent =
            Intent(context, WipeIncompleteActivity::class.java)
                .putExtra(EXTRA_MESSAGE, EmergencyWipe.incompleteMessage(report, context))
    }
}
