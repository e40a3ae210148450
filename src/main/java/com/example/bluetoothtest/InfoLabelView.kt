/*
 * Passes the text set through this setText overload to InfoMark.withMark, so the label stores a
 * spannable copy ending in the info icon.
 */
package com.example.bluetoothtest

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import com.google.android.material.textview.MaterialTextView

/**
 * Label text view that shows an info icon behind its text.
 */
class InfoLabelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : MaterialTextView(context, attrs, defStyleAttr) {

    /**
     * The requested buffer type is ignored and SPANNABLE is forced, so the icon span is kept; null
     * text becomes an empty string.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(InfoMark.withMark(context, text), TextView.BufferType.SPANNABLE)
    }
}
