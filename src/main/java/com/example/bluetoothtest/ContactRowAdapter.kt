/*
 * Binds each ContactEntry to a reusable contact row: title, an optional status subtitle, an
 * accessibility description and four action buttons. Subtitle choice checks inRange first, then
 * the hints map, both keyed by the contact's prefixHex. Button clicks go to the caller's
 * callbacks, and a null onMessage hides the message button.
 */
package com.example.bluetoothtest

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * List adapter for contacts with actions.
 */
class ContactRowAdapter(
    private val context: Context,
    private val contacts: List<ContactEntry>,
    private val inRange: Set<String>,
    private val hints: Map<String, ContactReach.Hint>,
    private val onCall: (ContactEntry, Boolean) -> Unit,
    private val onInfo: (ContactEntry) -> Unit,
    private val onMessage: ((ContactEntry) -> Unit)? = null
) : BaseAdapter() {
    override fun getCount(): Int = contacts.size
    override fun getItem(position: Int): ContactEntry = contacts[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows keep the previous contact's state, so every field below is set on each
        // bind.
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_contact_row, parent, false)
        val contact = contacts[position]
        view.findViewById<TextView>(R.id.contactRowTitle).text = contact.title
        val subtitleRes = when {
            // Being in range outranks any hint: a contact in inRange and hinted SCAN_AGAIN shows
            // the nearby text.
            contact.prefixHex in inRange -> R.string.contacts_nearby_now
            hints[contact.prefixHex] == ContactReach.Hint.ASK_TO_SCAN -> R.string.contact_row_ask_scan
            hints[contact.prefixHex] == ContactReach.Hint.SCAN_AGAIN -> R.string.contact_row_scan_again
            else -> null
        }
        view.findViewById<TextView>(R.id.contactRowSubtitle).apply {
            // Set in both directions so a recycled row's subtitle doesn't reappear.
            visibility = if (subtitleRes == null) View.GONE else View.VISIBLE
            if (subtitleRes != null) setText(subtitleRes)
        }
        view.contentDescription = context.getString(R.string.contacts_row_description, contact.title)
        // Listeners are replaced on each bind so they capture this position's contact; true asks
        // for video, false for voice.
        view.findViewById<View>(R.id.contactRowVideoButton).setOnClickListener { onCall(contact, true) }
        view.findViewById<View>(R.id.contactRowVoiceButton).setOnClickListener { onCall(contact, false) }
        view.findViewById<View>(R.id.contactRowInfoButton).setOnClickListener { onInfo(contact) }
        view.findViewById<View>(R.id.contactRowMessageButton).apply {
            // A recycled row may still carry a listener, but it invokes nothing while onMessage is
            // null.
            visibility = if (onMessage == null) View.GONE else View.VISIBLE
            setOnClickListener { onMessage?.invoke(contact) }
        }
        return view
    }
}
