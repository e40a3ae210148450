/*
 * Feeds a list with two kinds of rows from PeopleItem: section headers and person rows. Callers
 * replace the whole row list through submit, which redraws only when the new list differs. getView
 * then inflates or reuses a layout matched to the row's view type and, for people, rebinds every
 * field. The voice and video buttons pass the person's key back through onCall, with the flag true
 * for video. personAt lets a click handler map a position back to a person.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat

/** Rows for the People screen's list. */
class PeopleAdapter(
    private val context: Context,
    private val onCall: (key: String, video: Boolean) -> Unit,
) : BaseAdapter() {

    /**
     * Replaced whole by submit and never changed in place.
     */
    private var items: List<PeopleItem> = emptyList()

    fun submit(newItems: List<PeopleItem>) {
        // Lists compare element by element, and rows are data classes, so an equal list made of
        // new instances skips the refresh.
        if (newItems == items) return
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Yields null both for a header row and for a position past the end.
     */
    fun personAt(position: Int): PeopleItem.Person? = items.getOrNull(position) as? PeopleItem.Person

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): PeopleItem = items[position]
    /**
     * Ids hash the header title or the person key, so a row keeps its id across submits while that
     * text is unchanged, which backs hasStableIds.
     */
    override fun getItemId(position: Int): Long = when (val item = items[position]) {
        is PeopleItem.Header -> item.title.hashCode().toLong()
        is PeopleItem.Person -> item.key.hashCode().toLong()
    }
    override fun hasStableIds(): Boolean = true
    override fun getViewTypeCount(): Int = 2
    /**
     * Types stay within 0 to getViewTypeCount() minus 1, so a recycled convertView always has the
     * same layout as the row.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is PeopleItem.Header -> 0
        is PeopleItem.Person -> 1
    }
    override fun isEnabled(position: Int): Boolean = items[position] !is PeopleItem.Header
    /**
     * False makes the list check isEnabled for each row, which keeps headers from being clickable.
     */
    override fun areAllItemsEnabled(): Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        when (val item = items[position]) {
            is PeopleItem.Header -> (convertView
                ?: LayoutInflater.from(context).inflate(R.layout.item_section_header, parent, false))
                .apply { (this as TextView).text = item.title }
            is PeopleItem.Person -> bindPerson(
                convertView
                    ?: LayoutInflater.from(context).inflate(R.layout.item_person_row, parent, false),
                item,
            )
        }

    /**
     * Every field is set on each bind because the view may be recycled from another person, and
     * any field left unset would show stale data.
     */
    private fun bindPerson(view: View, person: PeopleItem.Person): View {
        val avatar = view.findViewById<TextView>(R.id.personAvatar)
        // For "#dana" the initial is "D". A name with no letter or digit gives an empty initial.
        avatar.text = if (person.isContact) {
            // A contact gets their initial; no contact, no initial.
            person.name.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase().orEmpty()
        } else {
            ""
        }
        // One flat fill for every avatar.
        avatar.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(avatar.context, R.color.surface_raised),
        )
        // Non-contacts show the avatar icon; contacts show their initial instead.
        view.findViewById<View>(R.id.personAvatarIcon).visibility =
            if (person.isContact) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.personName).text = person.name
        val reach = view.findViewById<TextView>(R.id.personReach)
        reach.text = person.warning ?: person.reach
        // The warning icon outranks the relay icon, and 0 clears any drawable left from a recycled
        // row.
        reach.setCompoundDrawablesRelativeWithIntrinsicBounds(
            when {
                person.warning != null -> R.drawable.ic_warning
                person.relayed -> R.drawable.ic_relay_small
                else -> 0
            }, 0, 0, 0,
        )

        // Voice and video call actions.
        val voice = view.findViewById<View>(R.id.personVoiceButton)
        voice.visibility = if (person.showVoice) View.VISIBLE else View.GONE
        voice.contentDescription = voice.context.getString(R.string.people_voice_call, person.name)
        voice.setOnClickListener { onCall(person.key, false) }
        val video = view.findViewById<View>(R.id.personVideoButton)
        // Set explicitly so a recycled row always shows video, even when voice is hidden.
        video.visibility = View.VISIBLE
        video.contentDescription = video.context.getString(R.string.people_video_call, person.name)
        video.setOnClickListener { onCall(person.key, true) }
        view.contentDescription = context.getString(
            R.string.peer_row_description, person.name, person.warning ?: person.reach,
        )
        return view
    }
}
