/*
 * Binds a list of conversation row models to row views for a list widget. submit swaps in a new
 * list and tells the widget to redraw. getView inflates a row or reuses a recycled one, then fills
 * every element from the model at that position. Each optional element has its visibility set both
 * ways on every bind, so a recycled view never keeps state from an earlier row.
 */
package com.example.bluetoothtest

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Renders [ConversationRowModel]s.
 */
class ConversationRowAdapter(private val context: Context) : BaseAdapter() {

    /**
     * Replaced wholesale by submit and never changed in place; getCount, getItem and getView all
     * read this one list.
     */
    private var rows: List<ConversationRowModel> = emptyList()

    fun submit(model: List<ConversationRowModel>) {
        rows = model
        notifyDataSetChanged()
    }

    override fun getCount(): Int = rows.size
    override fun getItem(position: Int): ConversationRowModel = rows[position]
    /**
     * Ids are positions, so after submit the same id can point at a different conversation.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView keeps the texts, images and visibilities of whatever row it last
        // showed.
        val view = convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.item_conversation_row, parent, false)
        val row = rows[position]

        // The avatar is the first letter or digit of the title, upper-cased.
        view.findViewById<TextView>(R.id.convAvatar).text =
            row.title.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase().orEmpty()

        view.findViewById<TextView>(R.id.convName).text = row.title
        view.findViewById<View>(R.id.convVerified).visibility =
            if (row.verified) View.VISIBLE else View.GONE

        // The nearby dot is shown only for contacts with activity.
        view.findViewById<View>(R.id.convNearbyDot).visibility =
            if (row.nearby && row.hasActivity) View.VISIBLE else View.GONE

        view.findViewById<TextView>(R.id.convTime).apply {
            text = row.timeText
            // Empty time text hides the view instead of leaving blank space.
            visibility = if (row.timeText.isEmpty()) View.GONE else View.VISIBLE
        }

        val glyph = view.findViewById<ImageView>(R.id.convGlyph)
        val state = row.glyph
        if (state == null) {
            glyph.visibility = View.GONE
        } else {
            glyph.visibility = View.VISIBLE
            // The when is exhaustive, so adding a DeliveryGlyph value needs a matching case here.
            glyph.setImageResource(
                when (state.glyph) {
                    DeliveryGlyph.CLOCK -> R.drawable.ic_schedule
                    DeliveryGlyph.UPLOAD -> R.drawable.ic_arrow_upward
                    DeliveryGlyph.CHECK -> R.drawable.ic_check
                    // CHECKS and CHECKS_READ share one drawable; only the tint below tells them
                    // apart.
                    DeliveryGlyph.CHECKS, DeliveryGlyph.CHECKS_READ -> R.drawable.ic_done_all
                    DeliveryGlyph.ERROR -> R.drawable.ic_error
                },
            )
            // "Read" is told by tint, not by shape.
            val tint = if (state.glyph == DeliveryGlyph.CHECKS_READ) R.color.text_primary
            else R.color.text_secondary
            glyph.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(glyph.context, tint),
            )
        }

        view.findViewById<TextView>(R.id.convSubtitle).apply {
            text = row.subtitle
            visibility = if (row.subtitle.isEmpty()) View.GONE else View.VISIBLE
        }

        view.findViewById<TextView>(R.id.convUnread).apply {
            // For example, an unread count of 150 shows "99+", while 0 or a negative count hides
            // the badge.
            text = if (row.unread > 99) "99+" else row.unread.toString()
            visibility = if (row.unread <= 0) View.GONE else View.VISIBLE
        }

        view.contentDescription = row.description
        return view
    }
}
