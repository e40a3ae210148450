package com.example.bluetoothtest

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Home screen's update handling in this F-Droid build, where the app itself never updates. */
@RunWith(RobolectricTestRunner::class)
class UpdatesHomeTest {
    @After
    fun forgetTags() {
        UpdateRuntime.readDebugExtras(Intent())
        LinkBuildTags.build = null
    }

    @Test
    fun fdroidBuildTagsItsReleaseAndLeavesUpdatesToFdroid() {
        val activity: Activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_Bluetoothtest)
        val prefs = activity.getSharedPreferences(UpdateSettings.PREFERENCES_FILE, Context.MODE_PRIVATE)
        AppFeatures.registerAll(Updater.backend.available)
        FeatureCatalog.refresh(benchmarkLaunch = false, extra = { null }, stored = { null })
        UpdateRuntime.readDebugExtras(Intent().putExtra(UpdateSettings.EXTRA_DEBUG_RELEASE_NUMBER, 5))

        val notice = TextView(activity)
        UpdatesHome(activity, prefs, notice) { true }.apply()
        // The build's own tag is known to the link layer; with no updater nothing is sent or shown.
        assertEquals(BuildTag(5, false), LinkBuildTags.build)
        assertNull(LinkBuildTags.local)
        assertNull(LinkBuildTags.sink)
        assertEquals(View.GONE, notice.visibility)

        // What this flavour shows for a newer build: F-Droid's notice, which can silence the hint.
        val store = NewerVersionNearbyStore(PrefsNoticeStore(prefs))
        store.save(NearbyNoticeState(6, false, System.currentTimeMillis(), 0, 0L))
        Updater.backend.open(activity, 6)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.update_fdroid_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(6, store.load().dismissedRelease)
    }
}
