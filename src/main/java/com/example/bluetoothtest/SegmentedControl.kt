/*
 * Fills in the labels of two segment views under a root and styles one of them as selected. Taps
 * are wired so that only the unselected segment runs its callback.
 */
package com.example.bluetoothtest

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Binds a two-segment picker: styles the selected segment and calls back when the other
 * segment is tapped.
 */
internal object SegmentedControl {
    fun bind(root: View, firstLabel: Int, secondLabel: Int, selectedFirst: Boolean, onFirst: () -> Unit, onSecond: () -> Unit) {
        val first = root.findViewById<TextView>(R.id.segFirst)
        val second = root.findViewById<TextView>(R.id.segSecond)
        first.setText(firstLabel)
        second.setText(secondLabel)
        style(first, selectedFirst)
        style(second, !selectedFirst)
        // selectedFirst is captured when bind runs, so after a switch the listeners keep the old
        // choice until bind is called again.
        first.setOnClickListener { if (!selectedFirst) onFirst() }
        second.setOnClickListener { if (selectedFirst) onSecond() }
    }

    /**
     * Selection sets the background, the text color and the view's selected state together, so the
     * three stay in step.
     */
    private fun style(view: TextView, selected: Boolean) {
        val context = view.context
        view.setBackgroundResource(
            if (selected) R.drawable.segment_selected else R.drawable.salve_segment_ripple,
        )
        view.setTextColor(
            ContextCompat.getColor(
                context,
                if (selected) R.color.on_accent_container else R.color.text_secondary,
            ),
        )
        view.isSelected = selected
    }
}
