package com.example.bluetoothtest

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Bottom sheet listing audio-output choices for the active call. The caller builds the
 * [options] list and acts on the picked one via onPick; this file just renders it and
 * reports which row was tapped.
 */
object CallOutputSheet {

    /** The localized display label of an output type. */
    fun label(context: Context, output: CallOutput): String = context.getString(
        when (output) {
            CallOutput.SPEAKER -> R.string.ui_audio_speaker
            CallOutput.EARPIECE -> R.string.ui_audio_earpiece
            CallOutput.WIRED_HEADSET -> R.string.ui_audio_headset
            CallOutput.BLUETOOTH -> R.string.ui_audio_bluetooth
        },
    )

    /**
     * Exhaustive when with no else, so a new CallOutput value must get an icon here before this
     * compiles. Wired and Bluetooth headsets share one icon.
     */
    fun iconFor(output: CallOutput) = when (output) {
        CallOutput.SPEAKER -> R.drawable.ic_volume_up
        CallOutput.EARPIECE -> R.drawable.ic_phone_in_talk
        CallOutput.WIRED_HEADSET, CallOutput.BLUETOOTH -> R.drawable.ic_headphones
    }

    /**
     * Shows the sheet. [current] highlights the active row. Tapping a row dismisses the
     * sheet and calls [onPick] with that row.
     */
    fun show(
        activity: AppCompatActivity,
        options: List<CallOutputOption>,
        current: CallOutput,
        onPick: (CallOutputOption) -> Unit,
    ): BottomSheetDialog {
        val sheet = BottomSheetDialog(activity)
        // Inflated with a null parent; setContentView below attaches it to the sheet.
        val content = LayoutInflater.from(activity).inflate(R.layout.sheet_call_output, null)
        val container = content.findViewById<LinearLayout>(R.id.callOutputRows)
        // Resolved once for all rows. The match below uses data-class equality, so a row with
        // equal fields also counts as current.
        val currentRow = CallOutputChoices.selected(options, current)
        options.forEach { option ->
            val row = LayoutInflater.from(activity)
                .inflate(R.layout.item_output_row, container, false)
            row.findViewById<ImageView>(R.id.outputIcon).setImageResource(iconFor(option.output))
            // Rows still carrying the output's default label show the localized label;
            // device rows show the device name.
            val name = if (option.name == option.output.label) label(activity, option.output) else option.name
            row.findViewById<TextView>(R.id.outputName).text = name
            val isCurrent = option == currentRow
            row.findViewById<View>(R.id.outputCheck).visibility =
                if (isCurrent) View.VISIBLE else View.INVISIBLE
            // The check mark is visual only, so the selected state is also put into the spoken
            // description.
            row.contentDescription = if (isCurrent) {
                "$name, ${activity.getString(R.string.call_output_selected)}"
            } else {
                name
            }
            row.setOnClickListener {
                // The sheet is dismissed before onPick runs, so the callback always sees it
                // closing.
                sheet.dismiss()
                onPick(option)
            }
            // Rows were inflated with attachToRoot false, so this is the only place each row is
            // attached.
            container.addView(row)
        }
        sheet.setContentView(content)
        sheet.show()
        return sheet
    }
}
