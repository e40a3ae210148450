/*
 * Drives OnlineActivity under Robolectric against a local HTTPS server from
 * OnlineServerStandIn.start(), while a second phone is played directly through OnlineApi. The
 * constructor points the activity at that server through a system property and swaps the JVM-wide
 * default SSL socket factory for the server's client factory. tearDown undoes both and closes the
 * server. Views are found by walking the onlineContent tree. until advances the main looper in 100
 * ms steps until a lookup succeeds, so the screen's worker and its timed polls can finish between
 * steps.
 */
package com.example.bluetoothtest

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The online mode against the server's stand-in: sign in with the mailed code, accept a contact, exchange messages. */
@RunWith(RobolectricTestRunner::class)
class OnlineActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server with no
     * accounts or codes left from another test.
     */
    private val server = OnlineServerStandIn.start()
    /**
     * Saved so tearDown can restore the JVM-wide factory after the server is closed.
     */
    private val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        // Set in the constructor, before any activity in the test is built.
        System.setProperty(OnlineActivity.BASE_URL_PROPERTY, server.baseUrl)
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory)
    }

    @After
    fun tearDown() {
        // Undoes both global settings from init as well as closing the server, so later tests in
        // the same JVM do not reach a closed server.
        server.close()
        System.clearProperty(OnlineActivity.BASE_URL_PROPERTY)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
    }

    /**
     * Gives a pre-order list of root and all of its descendants. A view that is not a ViewGroup
     * contributes only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Lets the screen's worker and its polls run until [find] gives a view. */
    private fun <T> until(find: () -> T?): T {
        // Allows up to 300 rounds of 100 ms each, about 30 s of looper time, before the timeout
        // assertion fails.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            find()?.let { return it }
            // Idling only moves the looper's virtual clock, so this real sleep gives background
            // threads time to answer.
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Matches by the visible label resolved from the string resource, and waits until such a
     * button exists.
     */
    private fun OnlineActivity.button(text: Int): Button = until {
        views(findViewById(R.id.onlineContent)).filterIsInstance<Button>().firstOrNull { it.text == getString(text) }
    }

    /**
     * Does not wait, and requires exactly one EditText: single throws if the screen shows none or
     * several.
     */
    private fun OnlineActivity.field(): EditText = views(findViewById(R.id.onlineContent)).filterIsInstance<EditText>().single()

    @Test
    fun signsInWithTheMailedCodeThenAcceptsAContactAndExchangesMessages() {
        server.addAccount("ana@example.org", "ana")
        server.addAccount("bo@example.org", "bo")
        // Bo, on another phone, signs in and asks Ana to be a contact.
        val bo = OnlineApi(server.baseUrl)
        // Bo signs in through the API and reads the code the server recorded, rather than
        // receiving a mail.
        bo.requestCode("bo@example.org")
        val boLogin = bo.verifyCode("bo@example.org", server.codeFor("bo@example.org")!!)
        bo.invite(boLogin.token, "ana")

        // Chats → Chat online.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showTab(MainTab.CHATS)
        main.findViewById<View>(R.id.chatsOnlineButton).performClick()
        // The click only records the intent. The test builds OnlineActivity from that intent
        // itself.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(OnlineActivity::class.java.name, opened.component!!.className)
        val activity = Robolectric.buildActivity(OnlineActivity::class.java, opened).setup().get()
        // Waits for the sign-in screen before the field is filled.
        activity.button(R.string.online_send_code)
        activity.field().setText("ana@example.org")
        activity.button(R.string.online_send_code).performClick()
        // The verify button appearing shows that the code request has been handled.
        activity.button(R.string.online_verify)
        // Waits until the server holds a code for Ana, then types it.
        activity.field().setText(until { server.codeFor("ana@example.org") })
        activity.button(R.string.online_verify).performClick()

        activity.button(R.string.online_accept).performClick()
        // A row counts only once its parent has a click listener, so a row drawn before it can be
        // tapped is skipped.
        val row = until {
            views(activity.findViewById(R.id.onlineContent)).filterIsInstance<TextView>()
                .firstOrNull { it.text == activity.getString(R.string.online_handle_value, "bo") }
                ?.takeIf { (it.parent as View).hasOnClickListeners() }
        }
        (row.parent as View).performClick()
        activity.button(R.string.online_send)
        views(activity.findViewById(R.id.onlineContent)).filterIsInstance<EditText>().single().setText("Hello Bo")
        activity.button(R.string.online_send).performClick()

        // single fails unless accepting left Bo with exactly one contact, Ana.
        val ana = bo.contacts(boLogin.token).single()
        until { bo.messages(boLogin.token, ana.id).messages.singleOrNull() }.let { assertEquals("Hello Bo", it.text) }
        bo.send(boLogin.token, ana.id, UUID.randomUUID(), "Hi Ana")
        val thread = until { views(activity.findViewById(R.id.onlineContent)).filterIsInstance<ListView>().singleOrNull() }
        // Two items means Ana's "Hello Bo" at index 0 and Bo's reply at index 1.
        until { thread.adapter.takeIf { it.count == 2 } }
        assertEquals("Hi Ana", (thread.adapter.getItem(1) as OnlineMessage).text)
    }

    @Test
    fun openingAThreadWhileAContactsPollIsInFlightLoadsItAtOnce() {
        server.addAccount("ana@example.org", "ana")
        server.addAccount("bo@example.org", "bo")
        val api = OnlineApi(server.baseUrl)
        // The destructured pair keeps list order, so ana is the first login and bo the second.
        val (ana, bo) = listOf("ana@example.org", "bo@example.org").map { email ->
            api.requestCode(email)
            api.verifyCode(email, server.codeFor(email)!!)
        }
        api.invite(bo.token, "ana")
        api.invite(ana.token, "bo")
        // After both invites, Bo's single contact is the thread this message goes to.
        api.send(bo.token, api.contacts(bo.token).single().id, UUID.randomUUID(), "Hi Ana")
        // Ana signed in on this phone earlier.
        OnlineSessionStore(RuntimeEnvironment.getApplication(), server.baseUrl).save(ana.token)
        // Built without an intent, so the activity starts from the session saved just above.
        val activity = Robolectric.buildActivity(OnlineActivity::class.java).setup().get()
        val row = until {
            views(activity.findViewById(R.id.onlineContent)).filterIsInstance<TextView>()
                .firstOrNull { it.text == activity.getString(R.string.online_handle_value, "bo") }
                ?.takeIf { (it.parent as View).hasOnClickListeners() }
        }
        // A slow server holds the next contacts poll while Ana opens the thread.
        synchronized(server) {
            // Jumping 9 s of looper time lets the next contacts poll fire while this block still
            // holds the server's monitor, and the row is clicked before it is released.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
            (row.parent as View).performClick()
            // Runs the click's queued work without moving the clock, still inside the lock.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The thread fills once the stale contacts answer lands, with no poll delay passing.
        // The shared main-looper polling idles without moving the clock (this class's until lets time pass).
        val thread = com.example.bluetoothtest.until {
            // A count of 1 is Bo's message sent before the activity opened.
            views(activity.findViewById(R.id.onlineContent)).filterIsInstance<ListView>().singleOrNull()
                ?.takeIf { it.adapter.count == 1 }
        }
        assertEquals("Hi Ana", (thread.adapter.getItem(0) as OnlineMessage).text)
    }
}
