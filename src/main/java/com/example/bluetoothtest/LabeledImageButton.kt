/*
 * An image button that keeps one optional companion view's visibility matched to its own, copying
 * it when the view is attached and on each later setVisibility call.
 */
package com.example.bluetoothtest

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton

class LabeledImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.imageButtonStyle,
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    var label: View? = null
        set(value) {
            field = value
            // Copy at assignment, since the button may already be hidden.
            value?.visibility = visibility
        }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        label?.visibility = visibility
    }
}
