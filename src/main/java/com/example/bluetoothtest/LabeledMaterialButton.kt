/*
 * Ties an optional label view to the button: the label shows only while the button is visible and
 * labelWanted is true, and both setters and setVisibility re-apply that rule.
 */
package com.example.bluetoothtest

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.button.MaterialButton

class LabeledMaterialButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialButtonStyle,
) : MaterialButton(context, attrs, defStyleAttr) {
    var label: View? = null
        set(value) {
            field = value
            syncLabel()
        }

    var labelWanted: Boolean = false
        set(value) {
            field = value
            syncLabel()
        }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        syncLabel()
    }

    private fun syncLabel() {
        // GONE rather than INVISIBLE, so a hidden label gives up its layout space.
        label?.visibility = if (visibility == View.VISIBLE && labelWanted) View.VISIBLE else View.GONE
    }
}
