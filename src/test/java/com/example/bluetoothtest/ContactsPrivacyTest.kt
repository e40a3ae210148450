package com.example.bluetoothtest

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothServerSocket
import org.robolectric.shadows.ShadowDialog

/** F16 and A19: the rotating id after the start, the privacy page's identity rows, the visible-by-name window's broadcasts and its Stop action. */
@RunWith(RobolectricTestRunner::class)
class ContactsPrivacyTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshAdapter() {
        // Each test has a new adapter: the advertising slots and their probe start over.
        AdvertisingBudget.shared.onAdapterRestarted()
        // The host's advertiser has four free sets, as its probe finds when the main looper answers
        // within the probe's wait (a busy test thread may not).
        AdvertisingSetProbe.lastFree = 4
    }

    @After
    fun reset() {
        NameWindowRuntime.stop(app, "test")
        idle()
        // The window's sets stop on their own threads: the next test's probe finds them free.
        repeat(300) { if (AdvertisingBudget.shared.owned() > 0) { Thread.sleep(10); idle() } }
        FeatureCatalog.clearForTest()
        PeerLabelFeature.localName = null
        StrangerNames.installForTest(null)
    }

    private fun launch(): MainActivity {
        app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(NamingFeatures.VISIBLE_BY_NAME.prefKey!!, true)
            .commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The dialog last shown, once its show message ran (its button listeners are set then). */
    private fun latestDialog(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).also { idle() }

    @Test
    @Config(shadows = [PsmShadow::class])
    fun afterTheAppStartsTheVerifyScreenShowsACodeAndHomeNamesTheRotatingId() {
        OnboardingState.markDone(app)
        shadowOf(app).grantPermissions(*RuntimePermissionPlan.readiness(Build.VERSION.SDK_INT, DebugTunables.callReadinessPermissions).toTypedArray())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The generated names' word lists (assets this build lacks) stand in through their seam.
        val words = (0 until 256).map { "w" + ('a' + it / 26) + ('a' + it % 26) }
        StrangerNames.installForTest(StrangerNameLists.parse(words, words))
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // The call offer carries this epoch's rotating id, and the home names it by its generated name.
        val name = StrangerNames.derive(StrangerNames.Input.rdi(RotatingDiscovery.currentId(RotatingDiscoveryIds.ROLE_CALL_OFFER)))!!.text
        assertEquals(main.getString(R.string.appear_as_rotating, name), main.findViewById<TextView>(R.id.homeIdentityText).text.toString())

        main.findViewById<View>(R.id.contactsAddButton).performClick()
        val verify = Robolectric.buildActivity(VerifyContactActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val qr = verify.findViewById<ImageView>(R.id.verifyQrImage)
        fun code() = (qr.drawable as? BitmapDrawable)?.bitmap
        repeat(500) { if (code() == null) { Thread.sleep(10); idle() } }
        assertNotNull(code())
    }

    private fun startWindow(activity: MainActivity, name: String) {
        activity.findViewById<View>(R.id.visibleByNameButton).performClick()
        val prompt = latestDialog()
        prompt.window!!.decorView.findViewsOfType<EditText>().single().setText(name)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun theVisibleByNameWindowAdvertisesItsPagesAndItsNotificationGoesWhenItEnds() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        startWindow(launch(), "Marguerite")
        assertTrue(NameWindowRuntime.active())
        // The window's offer and its name pages go on the air, the pages in a set of their own.
        repeat(500) { if (AdvertisingBudget.shared.ownedBy(AdvertisingSetRole.TITLE) == 0) { Thread.sleep(10); idle() } }
        assertTrue(AdvertisingBudget.shared.ownedBy(AdvertisingSetRole.TITLE) > 0)
        assertTrue(RotatingDiscovery.pinned(RotatingDiscoveryIds.ROLE_WINDOW_OFFER).isNotEmpty())
        assertTrue(NameWindowRuntime.active())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        assertFalse(NameWindowRuntime.active())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun stopActionOfTheNotificationEndsVisibleByName() {
        val activity = launch()
        startWindow(activity, "Marguerite")
        assertTrue(NameWindowRuntime.active())
        assertEquals("Marguerite", NameWindowRuntime.name())

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val posted = notifications.allNotifications.single()
        // The notification's own Stop action reaches NameWindowStopReceiver through the manifest.
        posted.actions.single().actionIntent.send()
        idle()

        assertFalse(NameWindowRuntime.active())
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(
            activity.getString(R.string.visible_name_value_off),
            activity.findViewById<TextView>(R.id.visibleByNameValue).text.toString(),
        )
    }

    @Test
    fun visibleByNameRefusesTheCallNameUntilConfirmed() {
        app.getSharedPreferences(MainActivity.SETTINGS_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(MainActivity.PREF_OWN_NAME, "Marguerite")
            .commit()
        val activity = launch()
        activity.findViewById<View>(R.id.visibleByNameButton).performClick()
        val prompt = latestDialog()
        prompt.window!!.decorView.findViewsOfType<EditText>().single().setText("Marguerite")
        prompt.window!!.decorView.findViewsOfType<CheckBox>().single().isChecked = true
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(NameWindowRuntime.active())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the button's message: the window is read before its broadcasts' own outcome (too few
        // free sets here stop it) comes back.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(NameWindowRuntime.active())
        assertTrue(NameWindowRuntime.allowAnyoneNow())
    }

    @Test
    fun renameWithAnEmptyNameIsRefused() {
        val activity = launch()
        val saved = mutableListOf<String>()
        val dialog = ContactNameDialog.show(
            activity, R.string.contacts_rename_title, R.string.contacts_rename_message, "Marguerite",
            showKeepLongerNameChoice = false, confirmRes = R.string.action_save, cancelRes = R.string.action_cancel,
        ) { saved += it }
        idle()
        val field = dialog.window!!.decorView.findViewsOfType<EditText>().single()
        field.setText("   ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(dialog.isShowing)
        assertTrue(saved.isEmpty())
        assertEquals(activity.getString(R.string.contact_name_empty), field.error.toString())

        field.setText("  Sam   Lee ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("Sam Lee"), saved)
    }

    /** A phone's stack hands an L2CAP listener its PSM; the host's socket has none. */
    @Implements(BluetoothServerSocket::class)
    class PsmShadow : ShadowBluetoothServerSocket() {
        @Implementation
        fun getPsm(): Int = 0x81
    }

    private inline fun <reified T : View> View.findViewsOfType(): List<T> = allViews(this).filterIsInstance<T>()

    private fun allViews(view: View): List<View> =
        listOf(view) + ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())
}
