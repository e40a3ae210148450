package com.example.bluetoothtest

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

/**
 * Small info icon behind short, info-carrying labels.
 *
 * It is an [ImageSpan] attached via a non-breaking space, so it stays on the
 * same line as the last word. Text that already carries the mark is returned
 * unchanged.
 */
object InfoMark {

    fun withMark(context: Context, text: CharSequence?): CharSequence {
        // Null becomes empty text, and empty text gets no mark.
        var result: CharSequence = text ?: return ""
        if (result.isEmpty()) return result
        // Only MarkSpan counts here, so other ImageSpans in the text do not block the mark.
        if (result is Spanned && result.getSpans(0, result.length, MarkSpan::class.java).isNotEmpty()) {
            return result
        }
        // Without the drawable the text is returned unmarked.
        val base = AppCompatResources.getDrawable(context, R.drawable.ic_info_small) ?: return result
        val mark = base.mutate() ?: return result
        mark.setTint(ContextCompat.getColor(context, R.color.text_secondary))
        // 6 dp gap before the icon; at density 2.0 that is 12 px.
        val gapPx = (6 * context.resources.displayMetrics.density).toInt()
        val inset = InsetDrawable(mark, gapPx, 0, 0, 0)
        // Bounds include the gap so the span reserves width for it.
        inset.setBounds(0, 0, mark.intrinsicWidth + gapPx, mark.intrinsicHeight)
        // The span covers only this appended non-breaking space.
        result = SpannableStringBuilder(result).append('\u00A0')
        result.setSpan(
            MarkSpan(inset),
            result.length - 1,
            result.length,
            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return result
    }

    private class MarkSpan(drawable: Drawable) : ImageSpan(drawable, ALIGN_CENTER)
}
