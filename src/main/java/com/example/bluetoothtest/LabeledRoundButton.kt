/*
 * Keeps an optional label view's visibility equal to the button's: assigning a label copies the
 * current value, and each setVisibility call passes its value on.
 */
package com.example.bluetoothtest

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.button.MaterialButton

class LabeledRoundButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialButtonStyle,
) : MaterialButton(context, attrs, defStyleAttr) {
    var label: View? = null
        set(value) {
            field = value
            value?.visibility = visibility
        }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Copied as is, so INVISIBLE keeps the label's space.
        label?.visibility = visibility
    }
}
