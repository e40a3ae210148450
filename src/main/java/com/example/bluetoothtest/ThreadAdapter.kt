/*
 * Turns a list of thread items into RecyclerView rows of two kinds: separators for days or the
 * unread marker, and message bubbles. ListAdapter diffs each new list by item key, then by
 * equality, so only rows that changed are rebound. A bubble row takes its side, width, attachment
 * card, delivery glyph and caption from the model, and sends retry, card, caption and delete
 * gestures back through the constructor callbacks. The expanded set is only read while binding, so
 * a change to it shows only after the affected rows are rebound.
 */
package com.example.bluetoothtest

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.content.res.ColorStateList

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

/** Thread rows → views. Bubbles are capped at 80 % of the screen width. */
class ThreadAdapter(
    private val activity: AppCompatActivity,
    private val text: ThreadText,
    private val density: Float,
    private val onCard: (BubbleModel, CardAction) -> Unit,
    private val onRetry: (BubbleModel) -> Unit,
    private val onToggleCaption: (BubbleModel) -> Unit,
    private val onDelete: (BubbleModel) -> Unit,
) : ListAdapter<ThreadItem, RecyclerView.ViewHolder>(Diff) {

    /** Bubble keys whose delivery caption is expanded. */
    var expanded: Set<String> = emptySet()

    /**
     * Computed once, when the adapter is built, from the display width at that moment. For
     * example, a 1080 px wide screen gives 864 px.
     */
    private val maxBubblePx = (activity.resources.displayMetrics.widthPixels * 0.8F).toInt()

    /**
     * Day and UnreadMarker items both use the separator type.
     */
    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is ThreadItem.Bubble) TYPE_BUBBLE else TYPE_SEPARATOR

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The holder chosen here must match the casts in onBindViewHolder, so the two must stay in
        // step.
        return if (viewType == TYPE_BUBBLE) {
            BubbleHolder(inflater.inflate(R.layout.item_thread_message, parent, false))
        } else {
            SeparatorHolder(inflater.inflate(R.layout.item_thread_separator, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on getItemViewType having paired the holder with the item's kind. A
        // mismatch throws ClassCastException.
        when (val item = getItem(position)) {
            is ThreadItem.Day -> (holder as SeparatorHolder).label.text = item.label
            is ThreadItem.UnreadMarker ->
                (holder as SeparatorHolder).label.text = text.get("mv2_ui_unread_marker")
            is ThreadItem.Bubble -> (holder as BubbleHolder).bind(item.model)
        }
    }

    /**
     * CHECKS and CHECKS_READ share the double-check icon and differ only in the tint chosen in
     * bind.
     */
    private fun glyphRes(glyph: DeliveryGlyph): Int = when (glyph) {
        DeliveryGlyph.CLOCK -> R.drawable.ic_schedule
        DeliveryGlyph.UPLOAD -> R.drawable.ic_arrow_upward
        DeliveryGlyph.CHECK -> R.drawable.ic_check
        DeliveryGlyph.CHECKS, DeliveryGlyph.CHECKS_READ -> R.drawable.ic_done_all
        DeliveryGlyph.ERROR -> R.drawable.ic_error
    }

    private inner class BubbleHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val bubble: LinearLayout = view.findViewById(R.id.msgBubble)
        private val body: TextView = view.findViewById(R.id.msgText)
        private val card: View = view.findViewById(R.id.msgCard)
        private val cardHead: View = view.findViewById(R.id.msgCardHead)
        private val cardIcon: ImageView = view.findViewById(R.id.msgCardIcon)
        private val cardName: TextView = view.findViewById(R.id.msgCardName)
        private val cardMeta: TextView = view.findViewById(R.id.msgCardMeta)
        private val cardProgress: ProgressBar = view.findViewById(R.id.msgCardProgress)
        private val cardActions: LinearLayout = view.findViewById(R.id.msgCardActions)
        private val time: TextView = view.findViewById(R.id.msgTime)
        private val disappears: TextView = view.findViewById(R.id.msgDisappears)
        private val glyph: ImageView = view.findViewById(R.id.msgGlyph)
        private val caption: TextView = view.findViewById(R.id.msgCaption)
        private val retry: View = view.findViewById(R.id.msgRetry)

        fun bind(model: BubbleModel) {
            // The params are assigned back to the bubble so that the gravity change is laid out
            // again.
            val lp = bubble.layoutParams as LinearLayout.LayoutParams
            lp.gravity = if (model.incoming) Gravity.START else Gravity.END
            bubble.layoutParams = lp
            bubble.setBackgroundResource(
                if (model.incoming) R.drawable.bubble_in else R.drawable.bubble_out,
            )
            // Keeps 28 dp of the cap back from the text width. For example, 864 px at density 2.0
            // gives 864 - 56 = 808 px.
            val inner = maxBubblePx - (28 * density).toInt()
            body.maxWidth = inner
            // Empty text hides the body, so a bubble with only a card shows no blank line.
            body.isVisible = model.text.isNotEmpty()
            body.text = model.text
            bindCard(model, inner)

            time.text = model.timeText
            // Visibility and text are both reset on every bind because a recycled holder may still
            // show another message's values.
            disappears.isVisible = model.disappears != null
            disappears.text = model.disappears ?: ""

            // A null state hides the glyph, so a recycled row does not keep an old icon.
            val st = model.state
            if (st == null) {
                glyph.isVisible = false
            } else {
                glyph.isVisible = true
                glyph.setImageResource(glyphRes(st.glyph))
                // Read and error glyphs get the primary text color, and every other glyph gets the
                // secondary color.
                glyph.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        activity,
                        if (st.glyph == DeliveryGlyph.CHECKS_READ || st.glyph == DeliveryGlyph.ERROR) {
                            R.color.text_primary
                        } else {
                            R.color.text_secondary
                        },
                    ),
                )
                // The glyph's own screen-reader label reads the word.
                glyph.contentDescription = st.word
            }

            // A NOT_SENT message shows its caption whenever one exists. Any other message shows it
            // only while its key is in expanded.
            val failed = st?.state == OwnMessageState.NOT_SENT
            caption.isVisible = model.stateCaption != null &&
                (failed || model.key in expanded)
            caption.text = model.stateCaption ?: ""
            // Caption and retry line up on the same side as the bubble.
            val root = itemView.findViewById<LinearLayout>(R.id.msgRoot)
            // Only the caption and retry children are realigned. Their params are changed in place
            // without being assigned back.
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                if (child === caption || child === retry) {
                    (child.layoutParams as LinearLayout.LayoutParams).gravity =
                        if (model.incoming) Gravity.START else Gravity.END
                }
            }

            retry.isVisible = model.canRetry
            // The listener is replaced on every bind, so it always captures the model currently
            // shown.
            retry.setOnClickListener { onRetry(model) }

            // A failed message cannot toggle its caption because that caption is already forced
            // visible. How expanded then changes is left to the callback.
            bubble.setOnClickListener {
                if (model.stateCaption != null && !failed) onToggleCaption(model)
            }
            bubble.setOnLongClickListener {
                // Returning false for a bubble without a message id leaves the long press
                // unconsumed.
                if (model.messageId == null) false else {
                    onDelete(model)
                    true
                }
            }
        }

        /**
         * inner is the text width from bind, and the card name gets 52 dp less than that.
         */
        private fun bindCard(model: BubbleModel, inner: Int) {
            val c = model.card
            if (c == null) {
                card.isVisible = false
                return
            }
            card.isVisible = true
            cardIcon.setImageResource(when (c.icon) {
                CardIcon.PICTURE -> R.drawable.ic_image
                CardIcon.VIDEO -> R.drawable.ic_videocam
                CardIcon.AUDIO -> R.drawable.ic_music_note
                CardIcon.DOCUMENT, CardIcon.FILE -> R.drawable.ic_file
            })
            cardName.maxWidth = inner - (52 * density).toInt()
            cardName.text = c.name
            // A status string, when there is one, replaces the size text.
            cardMeta.text = c.status ?: c.sizeText
            cardProgress.isVisible = c.progress != null
            // progress is treated as a fraction and scaled to 0..100, so 0.42 becomes 42. A null
            // progress sets 0 and hides the bar.
            cardProgress.progress = ((c.progress ?: 0F) * 100).toInt()
            // With no tap action the listener does nothing, and the head is made non-clickable to
            // match.
            cardHead.setOnClickListener { c.tap?.let { onCard(model, it) } }
            cardHead.isClickable = c.tap != null

            // The buttons are rebuilt on every bind, so a recycled card never keeps another
            // message's actions.
            cardActions.removeAllViews()
            for (action in c.actions) {
                val button = LayoutInflater.from(activity)
                    .inflate(R.layout.item_text_button, cardActions, false) as MaterialButton
                button.text = when (action) {
                    // DOWNLOAD uses the card's own label first and otherwise falls back to the
                    // text lookup filled in with the size.
                    CardAction.DOWNLOAD ->
                        c.downloadLabel ?: text.get("mv2_ui_file_download", c.sizeText)
                    CardAction.CANCEL -> text.get("mv2_ui_file_cancel")
                    CardAction.OPEN -> activity.getString(R.string.mv2_file_open)
                    CardAction.SAVE -> activity.getString(R.string.mv2_file_save)
                    CardAction.SHOW_PICTURE -> activity.getString(R.string.mv2_file_show_picture)
                }
                button.setOnClickListener { onCard(model, action) }
                cardActions.addView(button)
            }
        }
    }

    private class SeparatorHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.separatorText)
    }

    private object Diff : DiffUtil.ItemCallback<ThreadItem>() {
        /**
         * Rows are matched by key first; equals then decides whether a matched row needs
         * rebinding.
         */
        override fun areItemsTheSame(a: ThreadItem, b: ThreadItem) = a.key == b.key
        override fun areContentsTheSame(a: ThreadItem, b: ThreadItem) = a == b
    }

    private companion object {
        private const val TYPE_BUBBLE = 0
        private const val TYPE_SEPARATOR = 1
    }
}
