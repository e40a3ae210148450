package com.example.bluetoothtest

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** F16 and A19: the privacy page's identity rows and the visible-by-name window's Stop action. */
@RunWith(RobolectricTestRunner::class)
class ContactsPrivacyTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        NameWindowRuntime.stop(app, "test")
        FeatureCatalog.clearForTest()
        PeerLabelFeature.localName = null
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
    fun afterTheAppStartsTheVerifyScreenShowsACode() {
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        main.findViewById<View>(R.id.contactsAddButton).performClick()
        val verify = Robolectric.buildActivity(VerifyContactActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val qr = verify.findViewById<ImageView>(R.id.verifyQrImage)
        fun code() = (qr.drawable as? BitmapDrawable)?.bitmap
        repeat(500) { if (code() == null) { Thread.sleep(10); idle() } }
        assertNotNull(code())
    }

    @Test
    fun stopActionOfTheNotificationEndsVisibleByName() {
        val activity = launch()
        activity.findViewById<View>(R.id.visibleByNameButton).performClick()
        val prompt = latestDialog()
        prompt.window!!.decorView.findViewsOfType<EditText>().single().setText("Marguerite")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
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
        idle()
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

    private inline fun <reified T : View> View.findViewsOfType(): List<T> = allViews(this).filterIsInstance<T>()

    private fun allViews(view: View): List<View> =
        listOf(view) + ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())
}
