/*
 * Places child 0 as the title and child 1 as the value, either on one row with the value at the
 * end edge or stacked when TitleValueFit reports that the widths plus gap exceed the available
 * width. onMeasure decides stacked and onLayout reads it, so layout depends on the last measure
 * pass. X positions are mirrored in RTL.
 */
package com.example.bluetoothtest

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class TitleValueLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {
    private val density = context.resources.displayMetrics.density
    private val gapPx = (16f * density).toInt()
    private val lineGapPx = (2f * density).toInt()
    private val endGapPx = (4f * density).toInt()
    var stacked = false
        private set

    /**
     * Only a visible TextView with non-empty text counts; any other child type is treated as
     * hidden.
     */
    private val valueShown
        get() = getChildAt(1)?.let { it.visibility != GONE && !(it as? TextView)?.text.isNullOrEmpty() } == true

    override fun onMeasure(widthMeasureSpec: Int, @Suppress("UNUSED_PARAMETER") heightMeasureSpec: Int) {
        val available = MeasureSpec.getSize(widthMeasureSpec)
        val title = getChildAt(0)
        val value = getChildAt(1)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        if (title == null) {
            setMeasuredDimension(available, 0)
            return
        }
        if (value == null || !valueShown) {
            value?.measure(unspecified, unspecified)
            // The title is capped at the available width, and the view is as tall as the title
            // alone.
            title.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), unspecified)
            stacked = false
            setMeasuredDimension(available, title.measuredHeight)
            return
        }

        title.measure(unspecified, unspecified)
        value.measure(unspecified, unspecified)
        // The end gap is added to the value width. With density 2, title 200, value 100 and
        // available 330: 200 + 32 + 108 = 340 > 330, so the pair stacks.
        stacked = TitleValueFit.stack(title.measuredWidth, value.measuredWidth + endGapPx, gapPx, available)
        if (stacked) {
            title.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), unspecified)
            value.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), unspecified)
            setMeasuredDimension(available, title.measuredHeight + lineGapPx + value.measuredHeight)
        } else {
            setMeasuredDimension(available, maxOf(title.measuredHeight, value.measuredHeight))
        }
    }

    override fun onLayout(@Suppress("UNUSED_PARAMETER") changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL

        fun place(child: View, x: Int, y: Int) {
            // In RTL, the left edge becomes width minus x minus child width.
            val left = if (rtl) width - x - child.measuredWidth else x
            child.layout(left, y, left + child.measuredWidth, y + child.measuredHeight)
        }

        val title = getChildAt(0) ?: return
        val value = getChildAt(1)
        if (value == null || !valueShown) {
            place(title, 0, (height - title.measuredHeight) / 2)
        } else {
            if (stacked) {
                place(title, 0, 0)
                place(value, 0, title.measuredHeight + lineGapPx)
            } else {
                place(title, 0, (height - title.measuredHeight) / 2)
                // Leaves endGapPx between the value and the end edge.
                place(value, width - value.measuredWidth - endGapPx, (height - value.measuredHeight) / 2)
            }
        }
    }
}
