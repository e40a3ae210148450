package com.example.bluetoothtest

/** One row in the People screen's list. */
sealed class PeopleItem {
    /**
     * The title also derives the row's stable id.
     */
    data class Header(val title: String) : PeopleItem()

    /**
     * key identifies the person for stable ids and for the onCall callback.
     */
    data class Person(
        val key: String,
        val name: String,
        val reach: String,
        val relayed: Boolean,
        val avatarColor: Int,
        /** Whether the voice call button is shown. */
        val showVoice: Boolean,
        /** In the local address book; controls the avatar icon/initial. */
        val isContact: Boolean = false,
        /** Warning display text; when set, the row shows it in place of reach. */
        val warning: String? = null,
    ) : PeopleItem()
}
