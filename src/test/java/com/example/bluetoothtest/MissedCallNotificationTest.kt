/*
 * Drives MissedCallNotification against Robolectric's NotificationManager. The first missed call
 * shows the caller's name, and a second call turns the text into a plural count. After the
 * notification is cancelled, the next open starts the count again.
 */
package com.example.bluetoothtest

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MissedCallNotificationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * single() also fails if more than one notification is active, so every post must replace the
     * one notification instead of adding another.
     */
    private fun shownText(): String =
        manager.activeNotifications.single().notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun missedCallsCountUpUntilTheNotificationIsDismissed() {
        MissedCallNotification.open(context)
        // open must create the missed_calls channel before anything is posted.
        assertNotNull(manager.getNotificationChannel("missed_calls"))
        MissedCallNotification.post(context, "Ana")
        assertEquals(context.getString(R.string.missed_call_from, "Ana"), shownText())
        MissedCallNotification.post(context, "Ben")
        // With two calls the text is the plural form for a count of 2, with no caller name.
        assertEquals(context.resources.getQuantityString(R.plurals.missed_calls, 2, 2), shownText())

        // Dismissed: the next start forgets the count, so the next call is counted afresh.
        manager.cancelAll()
        MissedCallNotification.open(context)
        MissedCallNotification.post(context, "Ben")
        assertEquals(context.getString(R.string.missed_call_from, "Ben"), shownText())
    }
}
