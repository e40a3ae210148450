package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What a message notification may show: content only for one untimed text from a named contact. */
class ConversationNotificationRulesTest {
    private val text = ThreadText { key, args -> if (args.isEmpty()) key else "$key:${args.joinToString()}" }

    private fun content(label: String?, unread: List<UnreadSummary>, legacy: Int = 0, namesOnLockScreen: Boolean = false) =
        ConversationNotificationRules.content(label, unread, legacy, namesOnLockScreen, "App", text)

    @Test
    fun onlyOneUntimedTextFromANamedContactIsPreviewed() {
        val hi = UnreadSummary(UnreadKind.TEXT, "  hi\n\nthere ", timed = false)
        val one = content("Bob", listOf(hi))!!
        assertEquals("Bob", one.title)
        assertEquals("hi there", one.text)
        assertEquals("App", one.publicTitle)
        assertTrue(one.showsText)

        val timed = content("Bob", listOf(hi.copy(timed = true)))!!
        assertEquals("mv2_ui_notify_new_message", timed.text)
        assertFalse(timed.showsText)
        assertEquals("mv2_ui_notify_new_messages:2", content("Bob", listOf(hi), legacy = 1)!!.text)

        // An unnamed contact's thread title is hex, which may be key material: neither it nor
        // the message is shown.
        val unnamed = content(ThreadNaming.title("ab12cd34ef56aa77", null), listOf(hi), namesOnLockScreen = true)!!
        assertEquals("App", unnamed.title)
        assertEquals("mv2_ui_notify_new_message", unnamed.text)
        assertNull(content("Bob", emptyList()))
    }
}
