/*
 * Robolectric tests of MainActivity's launch behavior. They cover the launcher intent and home
 * screen, switching bottom-navigation tabs, reading boolean launch extras and stored settings, and
 * letting benchmark extras override stored feature switches. They also cover call-notification
 * answers and hang-ups, the Messages switch, resuming an interrupted emergency wipe, the
 * encoder-bench launch, debug probe logging, the recent-calls list and the permission card. Most
 * tests start a fresh activity through launch(), seed preferences or files first, and read views
 * or global feature flags afterwards. Feature flags are globals, so each test's changes are undone
 * after it runs.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Each test builds its own activity. Only the globals cleared in resetFeatures are shared between
 * them.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Global flags and the feature catalog outlive the activity, so they are reset here to keep
     * one test's launch from enabling features in the next.
     */
    @After
    fun resetFeatures() {
        FeatureCatalog.clearForTest()
        RelayedCallsFeature.enabled = false
        MessagingV2Feature.enabled = false
        // A resumed wipe leaves the gate shut and the sealed-records worker stopped.
        WipeGuard.reopenAfterCompletedResume()
    }

    /**
     * By default the activity starts from the package's launcher intent, as a home-screen tap
     * would start it.
     */
    private fun launch(intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun launcherFromTheManifestOpensTheHomeScreen() {
        // The manifest's application class started the process.
        assertTrue(app is MeshLiveApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = launch(launch)
        // The home screen is found by its tag inside screenStack, not by an id.
        val home = activity.findViewById<View>(R.id.screenStack).findViewWithTag<View>(MainActivity.TAG_HOME_SCREEN)
        assertTrue(home.isShown)
        assertEquals(R.id.navLive, activity.findViewById<BottomNavigationView>(R.id.mainNav).selectedItemId)
        assertEquals(MainTab.LIVE, activity.currentTab)
    }

    @Test
    fun eachTabOpensItsScreenAlone() {
        val activity = launch()
        val nav = activity.findViewById<BottomNavigationView>(R.id.mainNav)
        val stack = activity.findViewById<View>(R.id.screenStack)
        // Maps each tab to the view that should be visible while that tab is selected.
        val screens = mapOf(
            MainTab.LIVE to stack.findViewWithTag<View>(MainActivity.TAG_HOME_SCREEN),
            MainTab.CALLS to activity.findViewById(R.id.callsTabScreen),
            MainTab.CHATS to stack.findViewWithTag<View>(MainActivity.TAG_CHATS_SCREEN),
            MainTab.CONTACTS to activity.findViewById(R.id.contactsTabScreen),
            MainTab.SETTINGS to activity.findViewById(R.id.settingsScreen),
        )
        // The tabs run from SETTINGS back to LIVE, so every step changes the selection, including
        // the first one away from the default LIVE tab.
        for (tab in listOf(MainTab.SETTINGS, MainTab.CONTACTS, MainTab.CHATS, MainTab.CALLS, MainTab.LIVE)) {
            nav.selectedItemId = MainActivity.NAV_ITEMS.getValue(tab)
            assertEquals(tab, activity.currentTab)
            // Exactly one screen is shown at each step. The message names the screen and the open
            // tab when a check fails.
            screens.forEach { (other, view) -> assertEquals("$other while $tab is open", other == tab, view.isShown) }
        }
        // A stacked screen of another tab selects that tab and hides the rest.
        activity.showScreen(AppScreen.CALL)
        assertEquals(MainTab.CALLS, activity.currentTab)
        assertTrue(activity.findViewById<View>(R.id.callScreen).isShown)
        assertFalse(activity.findViewById<View>(R.id.callsTabScreen).isShown)
    }

    @Test
    fun launchExtraAndStoredChoicesAreNullTrueOrFalseAsGiven() {
        // Two keys are stored, one true and one false. The third key read below is never written.
        app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean("experimental_find_pcs", true)
            .putBoolean("experimental_ios_compact_discovery_v2", false)
            .commit()
        // Passes a true boolean, a false boolean and a string "true", so the test can check that
        // only real booleans are read.
        val activity = launch(
            Intent(app, MainActivity::class.java)
                .putExtra("test_on", true)
                .putExtra("test_off", false)
                .putExtra("test_text", "true"),
        )
        assertEquals(true, activity.launchExtra("test_on"))
        assertEquals(false, activity.launchExtra("test_off"))
        // Only a boolean extra counts; an absent one and a string give no answer.
        assertNull(activity.launchExtra("test_text"))
        assertNull(activity.launchExtra("test_absent"))
        // storedFeatureChoice reads SETTINGS_PREFERENCES; a stored false comes back as false, not
        // as null.
        assertEquals(true, activity.storedFeatureChoice("experimental_find_pcs"))
        assertEquals(false, activity.storedFeatureChoice("experimental_ios_compact_discovery_v2"))
        assertNull(activity.storedFeatureChoice("experimental_offline_app_share"))
    }

    @Test
    fun aBenchmarkLaunchTurnsFeaturesOnFromItsExtrasAlone() {
        // Stored off, yet a debug `test_*` launch takes the feature from its extra.
        app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(RelayedCallsFeature.PREF, false)
            .commit()
        // The feature's launch extra overrides the stored value, and the flag also reaches
        // FeatureCatalog.
        launch(Intent(app, MainActivity::class.java).putExtra(RelayedCallsFeature.EXTRA, true))
        assertTrue(RelayedCallsFeature.enabled)
        assertTrue(FeatureCatalog.isEnabled(RelayedCallsFeature.spec.id))

        // A plain launch reads the stored switch.
        launch()
        assertFalse(RelayedCallsFeature.enabled)
    }

    @Test
    fun theNotificationsAnswerReachesTheRingingCallThroughOnNewIntent() {
        // The controller is kept so that newIntent can deliver later intents to the same activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The activity is put straight into the incoming-ringing phase, with no real call.
        activity.privateCallPhase = PrivateCallPhase.INCOMING_RINGING
        // Builds the notification's Answer intent carrying [token]. SINGLE_TOP lets it reach
        // onNewIntent.
        fun answer(token: String) = Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(CallNotificationActions.EXTRA_ACTION, CallNotificationActions.ANSWER)
            .putExtra(CallNotificationActions.EXTRA_TOKEN, token)

        // Another app's forged Answer is ignored.
        controller.newIntent(answer("00".repeat(16)))
        assertEquals(PrivateCallPhase.INCOMING_RINGING, activity.privateCallPhase)
        assertFalse(activity.findViewById<View>(R.id.callScreen).isShown)

        // With the real token the call moves to media negotiation and the call screen opens.
        controller.newIntent(answer(CallNotificationActions.token))
        assertEquals(PrivateCallPhase.NEGOTIATING_MEDIA, activity.privateCallPhase)
        assertTrue(activity.findViewById<View>(R.id.callScreen).isShown)

        // Hang up from the notification arrives as a broadcast and leaves the call screen.
        app.sendBroadcast(
            Intent(CallNotificationActions.BROADCAST_ACTION).setPackage(app.packageName)
                .putExtra(CallNotificationActions.EXTRA_ACTION, CallNotificationActions.HANG_UP)
                .putExtra(CallNotificationActions.EXTRA_TOKEN, CallNotificationActions.token),
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PrivateCallPhase.ENDED, activity.privateCallPhase)
        assertTrue(activity.findViewById<View>(R.id.callsTabScreen).isShown)
    }

    @Test
    fun theMessagesSwitchGatesTheChatsTabAndTheMessageEngine() {
        val settings = app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCES, Context.MODE_PRIVATE)
        // Messages is switched on in settings before the launch, so the launch reads it.
        settings.edit().putBoolean(CallFeature.MESSAGES.prefKey!!, true).commit()
        val on = launch()
        assertTrue(MessagingV2Feature.enabled)
        assertTrue(MessagingV2ChatFeature.enabled)
        assertTrue(on.findViewById<BottomNavigationView>(R.id.mainNav).menu.findItem(R.id.navChats).isVisible)

        // The same key, switched off. The second activity re-reads it and clears both flags and
        // the Chats tab.
        settings.edit().putBoolean(CallFeature.MESSAGES.prefKey!!, false).commit()
        val off = launch()
        assertFalse(MessagingV2Feature.enabled)
        assertFalse(MessagingV2ChatFeature.enabled)
        assertFalse(off.findViewById<BottomNavigationView>(R.id.mainNav).menu.findItem(R.id.navChats).isVisible)
    }

    @Test
    fun aWipeCutShortResumesAtLaunchAndOpensItsNoticeWhileItCannotFinish() {
        TestAndroidKeyStore.install()
        // The empty pending marker in noBackupFilesDir is what makes the launch treat a wipe as
        // unfinished.
        File(app.noBackupFilesDir, EmergencyWipe.PENDING_MARKER).apply { parentFile?.mkdirs() }.writeText("")
        // This file in filesDir should be deleted by the resumed wipe even though the wipe cannot
        // complete.
        File(app.filesDir, "left-behind").writeText("secret")
        // A store write still in flight keeps the wipe from draining its writers, so it stays incomplete.
        val writing = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The writer thread enters guardedWrite, signals that it is inside, and then blocks until
        // released. This keeps a store write in flight while the activity is created.
        val writer = thread { WipeGuard.guardedWrite("test") { writing.countDown(); release.await() } }
        // Waits until the write is really in progress before the activity starts.
        writing.await()
        val activity = try {
            // Only create() is called, because the activity finishes itself during creation.
            Robolectric.buildActivity(MainActivity::class.java).create().get()
        } finally {
            // Releases and joins the writer even if create() throws, so the thread does not stay
            // blocked after the test.
            release.countDown()
            writer.join()
        }
        assertFalse(File(app.filesDir, "left-behind").exists())
        // The activity finishes and opens WipeIncompleteActivity, and the pending marker stays in
        // place for a later launch.
        assertTrue(activity.isFinishing)
        assertEquals(
            WipeIncompleteActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className,
        )
        assertTrue(EmergencyWipe.isPending(app))
    }

    @Test
    fun aBenchLaunchThatFinishesBeforeItsScreenIsDestroyedCleanly() {
        // Only create() is called; with the bench extra the activity finishes and starts the
        // encoder bench activity during creation.
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(EncoderBenchSpec.EXTRA, true),
        ).create()
        val activity = controller.get()
        assertTrue(activity.isFinishing)
        assertEquals(EncoderBenchLaunch.ACTIVITY_CLASS, shadowOf(activity).nextStartedActivity.component!!.className)
        // Destroyed as the system does after finish(), with no screen ever set.
        controller.destroy()
    }

    @Test
    fun debugLaunchExtrasReachTheirProbesAndBenchmarks() {
        // One extra names an experiment that does not exist, and the other starts the gap-name
        // probe.
        launch(
            Intent(app, MainActivity::class.java)
                .putExtra("test_experiment", "no_such_run")
                .putExtra(GapNameProbe.EXTRA, true),
        )
        // Runs the queued main-thread work so that both log lines are written before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val lines = ShadowLog.getLogsForTag(MainActivity.TAG).map { it.msg }
        // The whole log is passed as the failure message so that a missing line can be seen.
        assertTrue(lines.toString(), "benchmark: Unknown transport experiment: no_such_run" in lines)
        // Without the Bluetooth grants the probe says why it did not run rather than failing.
        assertTrue(lines.toString(), lines.any { it.startsWith("BENCHMARK gap_name_probe: event=skipped") })
    }

    @Test
    fun homeRecentCallsShowBlockedCallsApartAndOfferBlockingAKnownCaller() {
        // A fixed at-rest key stands in for the keystore's.
        RecentCalls.cipher = { AesGcmAtRestCipher { ByteArray(32) { 5 } } }
        // The prefix is 12 hex characters; the fingerprint adds 52 zeros to make 64.
        val prefix = "0a1b2c3d4e5f"
        RecentCalls.record(app, RecentCall(prefix, video = false, atMs = 1_000L, fingerprintHex = prefix + "0".repeat(52)))
        // The blocked call is recorded at 2_000 ms, after the known call at 1_000 ms.
        RecentCalls.recordBlocked(app, atMs = 2_000L)
        val activity = launch()
        val list = activity.findViewById<android.view.ViewGroup>(R.id.homeRecentList)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.personName).text.toString() }
        // The rows are the blocked-call label first, followed by the caller's handle made from the
        // prefix.
        assertEquals(listOf(activity.getString(R.string.recent_blocked_call), IdentityHandle.fromPrefixHex(prefix)), names)

        // A long click on the known caller's row (index 1) opens the block dialog.
        list.getChildAt(1).performLongClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Blocking (or, with local reporting, the choice of block or report) names the caller.
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()
        assertTrue(title, IdentityHandle.fromPrefixHex(prefix) in title)
    }

    @Test
    fun theHomeCardNamesOnlyTheMissingPermissionGroups() {
        // Without any grants the card lists both groups, joined by the last-item separator.
        val activity = launch()
        val text = activity.findViewById<TextView>(R.id.homeReadinessText)
        fun allow(list: String) = activity.getString(R.string.permissions_needed, list)
        val nearby = activity.getString(R.string.permission_name_nearby)
        val microphone = activity.getString(R.string.permission_name_microphone)
        val both = nearby + activity.getString(R.string.list_last_separator) + microphone
        assertEquals(allow(both), text.text.toString())

        // Any of the three Bluetooth grants missing still reads as the one "Nearby devices" item.
        shadowOf(app).grantPermissions(
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
        )
        activity.refreshHome()
        assertEquals(allow(both), text.text.toString())
        // The third Bluetooth grant completes the group. refreshHome is called again, and only the
        // microphone is left.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_ADVERTISE)
        activity.refreshHome()
        assertEquals(allow(microphone), text.text.toString())
    }
}
