/*
 * Checks the crash-report prompt from start to finish. Before each test, a crash is recorded with
 * CrashReports.Handler. When MainActivity then starts from the launcher, it starts
 * CrashReportActivity, which shows a dialog. One test presses the positive button and expects
 * MainActivity plus a share chooser holding the report, then no prompt on the next start. The
 * other presses the neutral button and expects crash reports switched off and the record gone.
 */
package com.example.bluetoothtest

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CrashReportActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = CrashReports.dir(app)

    /**
     * Runs before every test, so each test starts with one pending crash. The handler gets a no-op
     * next handler and a fixed app_version entry.
     */
    @Before
    fun recordACrash() {
        // As the handler MeshLiveApplication installs records an exception that escaped a thread.
        CrashReports.Handler(dir, { _, _ -> }, { listOf("app_version" to "test") })
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
    }

    /**
     * Reads the shadow's queue until it returns null. Each call takes the starts it returns off
     * the queue, so a later call sees only newer starts.
     */
    private fun started(from: android.app.Activity): List<Intent> =
        generateSequence { shadowOf(from).nextStartedActivity }.toList()

    /** Starts the app from its launcher and opens the prompt it starts, with its dialog. */
    private fun prompt(): Pair<CrashReportActivity, AlertDialog> {
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Exactly one start may name CrashReportActivity. Its intent is then replayed into a real
        // activity, since Robolectric does not launch it itself.
        val intent = started(main).single { it.component?.className == CrashReportActivity::class.java.name }
        val activity = Robolectric.buildActivity(CrashReportActivity::class.java, intent).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        return activity to dialog
    }

    @Test
    fun aRecordedCrashIsOfferedOnTheNextStartAndShareOpensAChooserWithTheReport() {
        val (activity, dialog) = prompt()
        // The positive button is the share choice.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // MainActivity beneath the chooser, so closing the share sheet lands in the app.
        val launched = started(activity)
        assertTrue(launched.any { it.component?.className == MainActivity::class.java.name })
        val chooser = launched.single { it.action == Intent.ACTION_CHOOSER }
        // The untyped getParcelableExtra overload is deprecated on newer SDKs but still works on
        // every level.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val report = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The report is the failure message, so a mismatch shows the whole text.
        assertTrue(report, report.contains("last_crash:") && report.contains("IllegalStateException: boom"))
        assertTrue(activity.isFinishing)
        // Offered once: the next start goes straight to the app.
        assertNull(CrashReports.pending(dir))
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(started(next).any { it.component?.className == CrashReportActivity::class.java.name })
    }

    @Test
    fun neverTurnsCrashReportsOffAndDropsTheReport() {
        val (activity, dialog) = prompt()
        // The neutral button is the never choice.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Only MainActivity starts here; no chooser follows.
        assertEquals(MainActivity::class.java.name, started(activity).single().component!!.className)
        assertFalse(CrashReports.enabled(app))
        assertNull(CrashReports.latest(dir))
    }
}
