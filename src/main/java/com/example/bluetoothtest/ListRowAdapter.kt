/*
 * Binds a fixed list of ListRow values into item_list_row views for an AdapterView. getView reuses
 * a given convertView, so it sets every text, visibility, tint and background on each call; any
 * property left unset would let a recycled view keep the previous row's look. Item ids are simply
 * positions, and the adapter itself never modifies its list.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

class ListRowAdapter(
    private val context: Context,
    private val rows: List<ListRow>
) : BaseAdapter() {

    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): ListRow = rows[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Inflating with attachToRoot false lets the list attach the row itself; a reused
        // convertView is rebound below in full.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_list_row, parent, false)
        val row = rows[position]
        view.findViewById<TextView>(R.id.rowTitle).text = row.title
        val subtitle = view.findViewById<TextView>(R.id.rowSubtitle)
        subtitle.text = row.subtitle
        subtitle.visibility = if (row.subtitle.isBlank()) View.GONE else View.VISIBLE

        // Hide the whole icon slot when there is neither an icon nor an initial.
        val iconSlot = view.findViewById<ImageView>(R.id.rowIcon).parent as View
        // The slot is taken as rowIcon's direct parent, and a row with iconRes 0 but an initial
        // keeps the slot for the initial's text.
        iconSlot.visibility = if (row.iconRes == 0 && row.initial == null) View.GONE else View.VISIBLE

        val icon = view.findViewById<ImageView>(R.id.rowIcon)
        // A resource id of 0 leaves the image empty, so a recycled view drops the previous row's
        // icon.
        icon.setImageResource(row.iconRes)
        if (row.avatarColor == null) {
            // Clearing the background here, and the tint lists below, undoes a previous avatar
            // row's circle on a reused view.
            icon.background = null
        } else {
            icon.setBackgroundResource(R.drawable.icon_circle_background)
        }
        if (row.avatarColor != null) {
            // Colored avatar circle with a white icon on top.
            icon.backgroundTintList = ColorStateList.valueOf(row.avatarColor)
            icon.imageTintList = ColorStateList.valueOf(Color.WHITE)
        } else {
            icon.backgroundTintList = null
            // Without an avatar, the icon is tinted from the row's color resource, which defaults
            // to text_primary.
            icon.imageTintList = ContextCompat.getColorStateList(icon.context, row.iconTintRes)
        }
        // An initial takes the icon's place; the icon stays invisible so the slot keeps its size.
        icon.visibility = if (row.initial == null) View.VISIBLE else View.INVISIBLE
        val initial = view.findViewById<TextView>(R.id.rowInitial)
        initial.text = row.initial ?: ""
        initial.visibility = if (row.initial == null) View.GONE else View.VISIBLE

        // Both badge views go to bindVerificationBadge, which gets a null badge for rows without
        // one.
        bindVerificationBadge(
            view.findViewById(R.id.rowBadge),
            row.badge,
            view.findViewById(R.id.rowVerified)
        )
        view.findViewById<View>(R.id.rowLiveBadge).visibility =
            if (row.live) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.rowAction).visibility = if (row.chevron) View.VISIBLE else View.GONE
        // A disabled row is only dimmed to 0.55 alpha here.
        view.alpha = if (row.enabled) 1f else 0.55f
        // Without an explicit description, accessibility reads title and subtitle joined by a
        // comma, such as "Settings, Paired".
        view.contentDescription = row.contentDescription ?: "${row.title}, ${row.subtitle}"
        return view
    }
}
