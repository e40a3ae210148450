/*
 * Drives the app's activities in Robolectric and checks onboarding, the About screen, settings
 * switches and pages, the language picker, the manual video preset, the typed and gesture wipes,
 * the reliability card and help. Tests click views found by id, or found by walking the view tree
 * with views(), then check stored preferences, process-wide flags, started intents, dialogs and
 * files. reset runs after each test and restores the process-wide state that tests change (feature
 * catalog, onboarding flag, wipe guard, test key store), so one test's changes do not carry into
 * the next.
 */
package com.example.bluetoothtest

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.os.PowerManager
import android.os.Process
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.security.KeyPairGenerator
import java.security.KeyStore

/** Onboarding, about, settings switches, language, wipe. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /**
     * One application object shared by every test here; its preferences and files persist across
     * the steps of a single test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        FeatureCatalog.clearForTest()
        OnboardingState.open = false
        WipeGuard.reopenAfterCompletedResume()
        TestAndroidKeyStore.uninstall()
    }

    @Test
    fun firstRunShowsOnboardingAndFinishingItShowsTheMainScreen() {
        // Grants all permissions that the onboarding plan asks for on API 35, so the permission
        // steps pass without system dialogs.
        shadowOf(app).grantPermissions(*RuntimePermissionPlan.onboarding(35, DebugTunables.callReadinessPermissions).toTypedArray())
        // Gives the adapter a personal name so that the neutral-name rename and the saved original
        // can be checked.
        val adapter = BluetoothAdapter.getDefaultAdapter().apply { name = "Ana's phone" }
        // With onboarding not done, starting the main activity starts OnboardingActivity and sets
        // the open flag.
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(OnboardingState.open)

        val flow = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        val seen = mutableListOf<OnboardingActivity.Step>()
        // Presses the primary button until the flow finishes; the cap of 20 steps ends the loop if
        // the flow never finishes, and then the isFinishing check fails.
        while (!flow.get().isFinishing && seen.size < 20) {
            // Turning the phone on the name step, after the battery step was answered and so left
            // out of the new plan, still shows the name step.
            if (flow.get().step == OnboardingActivity.Step.NAME) flow.recreate()
            // The step is read after any recreate, so a recreate that moved to another step would
            // show up in seen.
            seen += flow.get().step
            flow.get().findViewById<Button>(R.id.onboardingPrimary).performClick()
        }
        assertTrue(flow.get().isFinishing)
        assertEquals(OnboardingActivity.Step.WELCOME, seen.first())
        assertEquals(OnboardingActivity.Step.READY, seen.last())
        assertTrue(OnboardingActivity.Step.BACKGROUND in seen)
        assertTrue(OnboardingActivity.Step.NAME in seen)
        assertTrue(OnboardingState.isDone(app))
        assertFalse(OnboardingState.open)
        // The neutral-name step stored its answer, and the main screen is what shows next.
        assertEquals(true, NeutralNameChoice.storedChoice(NeutralNameChoice.settings(app)))
        // Drains the queue of started activities, so later checks of nextStartedActivity see only
        // new starts; count forces the sequence to run.
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        // Pausing and resuming makes the main activity check onboarding again, now that it is
        // done.
        main.pause().resume()
        val home = main.get().findViewById<View>(R.id.screenStack).findViewWithTag<View>(MainActivity.TAG_HOME_SCREEN)
        assertTrue(home.isShown)
        // "Use a neutral name" renamed the adapter, keeping its own name to restore.
        assertEquals(NeutralBluetoothName.NEUTRAL, adapter.name)
        assertEquals("Ana's phone", NeutralBluetoothNameController.savedOriginal(app))

        // A second start goes straight to the main screen.
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Null shows that the second launch started no onboarding activity.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aboutShowsTheSigningCertificatesFingerprint() {
        // Must come before the activity is built, so that About reads the test signature.
        val expected = signWithTestCertificate()

        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The fingerprint is the uppercase colon-separated SHA-256 of the raw certificate bytes,
        // and About shows its short form.
        assertEquals(expected, AboutActivity.certificateFingerprint(TEST_CERTIFICATE))
        assertEquals(CertificateText.short_(expected), about.findViewById<TextView>(R.id.aboutSigningText).text.toString())
        assertEquals("0.6.0-beta (14)", about.findViewById<TextView>(R.id.aboutVersionText).text.toString())
        about.findViewById<Button>(R.id.aboutCopyButton).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(expected, clip.getItemAt(0).text.toString())
        about.findViewById<View>(R.id.aboutBackButton).performClick()
        assertTrue(about.isFinishing)
    }

    /**
     * Marks onboarding done so the main activity does not start onboarding, then switches to the
     * settings tab.
     */
    private fun settings(): MainActivity {
        OnboardingState.markDone(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.mainNav).selectedItemId = R.id.navSettings
        return activity
    }

    @Test
    fun aFeatureSwitchIsStoredAndTakesEffect() {
        val activity = settings()
        val prefs = app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCES, Context.MODE_PRIVATE)
        // The connection page is an advanced one: its row shows once advanced settings are on.
        assertFalse(activity.findViewById<View>(R.id.advancedRowConnection).isShown)
        // The switch click is stored at once, before the advanced row is opened.
        activity.findViewById<View>(R.id.advancedSettingsSwitch).performClick()
        assertTrue(prefs.getBoolean(PREF_ADVANCED_SETTINGS, false))
        activity.findViewById<View>(R.id.advancedRowConnection).performClick()
        assertEquals(SettingsPage.CONNECTION, activity.settingsPage)
        assertTrue(activity.findViewById<View>(R.id.settingsPageConnection).isShown)

        val title = app.getString(R.string.feat_iphone_discovery)
        val rows = activity.findViewById<ViewGroup>(R.id.connFeaturesContainer)
        // single fails if no row, or more than one row, carries the feature's title as its
        // description.
        val switch = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<MaterialSwitch>(R.id.featureRowSwitch) }
            .single { it.contentDescription == title }
        val was = switch.isChecked
        switch.performClick()
        // The default is the old value, so the assertion also fails if the click never wrote the
        // key.
        assertEquals(!was, prefs.getBoolean(ConnectivityFeatures.iphoneDiscovery.prefKey!!, was))
        assertEquals(!was, FeatureCatalog.isEnabled(ConnectivityFeatures.iphoneDiscovery.id))
        // The engines' flag follows at once, without a restart.
        assertEquals(!was, CompactDiscoveryFeature.enabled)

        // Back leaves the page for the main settings page.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(SettingsPage.MAIN, activity.settingsPage)
        assertTrue(activity.findViewById<View>(R.id.settingsPageMain).isShown)
    }

    @Test
    fun underBrazilianPortugueseTheMainScreensTextsArePortuguese() {
        OnboardingState.markDone(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.mainNav).menu
        // The three bottom-bar titles and the readiness title are expected to be in Portuguese.
        assertEquals(listOf("Ao vivo", "Chamadas", "Ajustes"), listOf(R.id.navLive, R.id.navCalls, R.id.navSettings).map { nav.findItem(it).title.toString() })
        assertEquals("Permissões necessárias", activity.findViewById<TextView>(R.id.homeReadinessTitle).text.toString())
    }

    @Test
    fun turningWifiOnAsksForItsPermissionFirst() {
        val activity = settings()
        activity.findViewById<View>(R.id.advancedSettingsSwitch).performClick()
        activity.findViewById<View>(R.id.advancedRowConnection).performClick()
        val rows = activity.findViewById<ViewGroup>(R.id.wifiFeaturesContainer)
        val wifi = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<MaterialSwitch>(R.id.featureRowSwitch) }
            .single { it.contentDescription == app.getString(R.string.feat_wifi_carrier) }
        // Host permission requests go unanswered and so count as refused; the test expects a
        // denial dialog and the switch left off.
        wifi.performClick()
        // Android 13 and later: nearby Wi-Fi devices is asked first; refused (as the host answers), the switch stays off.
        assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val denied = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.wifi_permission_denied), denied.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(wifi.isChecked)
        denied.dismiss()
        // With the permission granted, the same click turns the switch on and enables the feature
        // in the catalog.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        wifi.performClick()
        assertTrue(wifi.isChecked)
        assertTrue(FeatureCatalog.isEnabled(ConnectivityFeatures.wifiCarrier.id))
    }

    @Test
    fun theLanguagePickerAppliesALocale() {
        val activity = settings()
        // The app starts in Portuguese, so a switch to English is a visible change.
        assertEquals(AppLanguage.PORTUGUESE, AppLanguage.current(app))
        activity.findViewById<View>(R.id.settingsRowLanguage).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's items are listed in enum order, so the ENGLISH ordinal is the English item.
        dialog.listView.performItemClick(null, AppLanguage.ENGLISH.ordinal, 0L)
        assertEquals(AppLanguage.ENGLISH, AppLanguage.current(app))
        // The choice reaches AppCompat's application locales as well as the app's own stored
        // language.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals("en", AppLanguage.localized(app).resources.configuration.locales[0].language)
    }

    @Test
    fun aPresetChosenOnTheManualPageIsTheNextBroadcastsVideo() {
        val activity = settings()
        activity.findViewById<View>(R.id.advancedSettingsSwitch).performClick()
        activity.findViewById<View>(R.id.advancedRowManual).performClick()
        // The first row is the quality: "Balanced mesh" sets all three values.
        activity.findViewById<ViewGroup>(R.id.manualDetailsRow).getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0L)
        // Picking item 1 in the quality dialog gives these next-broadcast settings, and the
        // resolution row then shows 360p.
        assertEquals(VideoSettings(VideoSettings.RESOLUTIONS[1], 24, 200_000, 500), activity.nextBroadcastSettings())
        val resolution = activity.findViewById<ViewGroup>(R.id.manualDetailsRow).getChildAt(1)
        assertEquals("360p", resolution.findViewById<TextView>(R.id.rowSubtitle).text.toString())
    }

    @Test
    fun aTypedWipeEmptiesTheAppsStores() {
        // Installs a test key store so that AndroidKeyStore works on the host, then creates a key
        // under the first alias the wipe knows about.
        TestAndroidKeyStore.install()
        KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder(EmergencyWipe.KNOWN_KEYSTORE_ALIASES[0], KeyProperties.PURPOSE_SIGN).build())
        }.generateKeyPair()
        val activity = settings()
        // Seeds one preference file and one nested file, so the empty-directory checks below show
        // that the wipe deleted real data.
        app.getSharedPreferences("recent_calls", Context.MODE_PRIVATE).edit().putString("k", "v").commit()
        File(app.filesDir, "vault/messages.bin").apply { parentFile!!.mkdirs() }.writeText("secret")
        activity.showSettingsPage(SettingsPage.PRIVACY)
        activity.findViewById<View>(R.id.emergencyWipeButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val erase = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The typed confirmation field is the only EditText in the dialog.
        val field = views(dialog.window!!.decorView).filterIsInstance<EditText>().single()
        // A lowercase copy leaves the erase button disabled, so only the exact text enables it.
        field.setText(WIPE_CONFIRMATION_TEXT.lowercase())
        assertFalse(erase.isEnabled)
        field.setText(WIPE_CONFIRMATION_TEXT)
        erase.performClick()
        // The wipe runs from work posted to the main looper, so idle must run before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(emptyList<String>(), File(app.dataDir, "shared_prefs").list()!!.toList())
        assertEquals(emptyList<String>(), app.filesDir.list()!!.toList())
        assertEquals(0, KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size())
        // Complete: nothing is left for the next start to resume, and the process ends.
        assertFalse(EmergencyWipe.isPending(app))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun thePanicGestureWipesAfterItsCountdownUnlessUndone() {
        val activity = settings()
        val looper = shadowOf(Looper.getMainLooper())
        // Each press is 200 ms after the last one, and the key events carry these times.
        var clock = 10_000L
        fun threePresses() = repeat(3) {
            clock += 200
            activity.dispatchKeyEvent(KeyEvent(clock, clock, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0))
            activity.dispatchKeyEvent(KeyEvent(clock, clock, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0))
        }
        fun wiped() = ShadowProcess.wasKilled(Process.myPid())

        // Off by default: the presses only change the volume.
        threePresses()
        // Waiting twice the wipe delay gives a wipe every chance to run, so not wiping shows the
        // gesture is off.
        looper.idleFor(java.time.Duration.ofMillis(PANIC_WIPE_DELAY_MS * 2))
        assertFalse(wiped())

        activity.showSettingsPage(SettingsPage.PRIVACY)
        activity.findViewById<View>(R.id.panicGestureSwitch).performClick()
        threePresses()
        // Running the looper shows the undo button, which is found by its text in the window's
        // view tree.
        looper.idle()
        views(activity.window.decorView).filterIsInstance<Button>()
            .single { it.text.toString() == app.getString(R.string.wipe_panic_undo) }.performClick()
        looper.idleFor(java.time.Duration.ofMillis(PANIC_WIPE_DELAY_MS * 2))
        assertFalse(wiped())

        threePresses()
        // (delay − 500) + 1,000 puts the clock 500 ms past the delay, so the wipe is expected only
        // after the second idle.
        looper.idleFor(java.time.Duration.ofMillis(PANIC_WIPE_DELAY_MS - 500))
        assertFalse(wiped())
        looper.idleFor(java.time.Duration.ofMillis(1_000))
        assertTrue(wiped())
        // The settings preference file is deleted along with the rest, so the panic switch itself
        // does not survive the wipe.
        assertFalse(File(app.dataDir, "shared_prefs/${MainActivity.SETTINGS_PREFERENCES}.xml").exists())
    }

    @Test
    fun theReliabilityCardListsWhatMayStopTheAppWithItsFix() {
        val activity = settings()
        val title = app.getString(R.string.reliability_battery_title)
        // Finds the issue title by id and text and returns its parent row, or null once the issue
        // has left the card.
        fun batteryRow() = views(activity.findViewById(R.id.reliabilityContainer))
            .firstOrNull { it.id == R.id.reliabilityIssueTitle && (it as TextView).text == title }?.parent as View?
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        // The row's fix button starts the battery-exemption intent.
        batteryRow()!!.findViewById<View>(R.id.reliabilityIssueFix).performClick()
        assertEquals(BatteryExemptionPrompt.intent(app).action, shadowOf(app).nextStartedActivity.action)

        // Once the app is exempt, the issue leaves the card when the screen comes back.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // The card is rebuilt only when the screen is refreshed; without this call the row would
        // still be there.
        activity.refreshSettings()
        assertEquals(null, batteryRow())
    }

    @Test
    fun helpWritesToUsAndSharesTheDiagnosticsWithTheSigningFingerprint() {
        val expected = signWithTestCertificate()
        val activity = settings()
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        // Contact us starts a mailto intent addressed to the contact email.
        activity.findViewById<View>(R.id.contactUsRow).performClick()
        val mail = shadowOf(app).nextStartedActivity
        assertEquals("mailto", mail.data!!.scheme)
        assertTrue(mail.data.toString().contains(app.getString(R.string.contact_email)))

        activity.findViewById<View>(R.id.exportDiagnosticsButton).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share chooser wraps the send intent, and the report in its text carries the signing
        // fingerprint line.
        val report = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report, report.contains("signing_sha256: $expected"))
    }

    /** Signs the app with a made-up certificate; returns its SHA-256 as About writes it. */
    private fun signWithTestCertificate(): String {
        // Puts a SigningInfo with one signature into the package info that the app reads. It
        // returns uppercase hex bytes joined by colons, so bytes 0x0A and 0xFF give "0A:FF".
        val signing = SigningInfo()
        shadowOf(signing).setSignatures(arrayOf(Signature(TEST_CERTIFICATE)))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        return java.security.MessageDigest.getInstance("SHA-256").digest(TEST_CERTIFICATE).joinToString(":") { "%02X".format(it) }
    }

    /**
     * Lists a view and all of its descendants depth-first, each parent before its children.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private companion object {
        // A fixed 300-byte pattern (index × 7, kept as a byte) used as the certificate bytes.
        val TEST_CERTIFICATE = ByteArray(300) { (it * 7).toByte() }
    }
}
