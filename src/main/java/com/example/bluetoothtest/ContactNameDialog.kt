package com.example.bluetoothtest

import android.app.Activity
import android.content.DialogInterface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The dialog that names a contact: one text field checked by [ContactNames] as it is typed, and a
 * save button that follows [ContactNameRules].
 */
object ContactNameDialog {
    /**
     * Shows the dialog starting from [initialName]. [onSave] gets the normalized name; with
     * [showKeepLongerNameChoice] a blank field may be saved too, as "" (which keeps the name the
     * contact already has), otherwise a blank field shows the empty-name error and stays open.
     */
    fun show(
        activity: Activity,
        titleRes: Int,
        messageRes: Int,
        initialName: String,
        showKeepLongerNameChoice: Boolean,
        confirmRes: Int,
        cancelRes: Int,
        onSave: (String) -> Unit,
    ): AlertDialog {
        val field = EditText(activity).apply {
            setHint(R.string.contact_name_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            isSingleLine = true
            setText(initialName)
            setSelection(text.length)
        }
        val gutter = activity.resources.getDimensionPixelSize(R.dimen.screen_gutter)
        val frame = FrameLayout(activity).apply {
            setPadding(gutter, gutter / 2, gutter, 0)
            addView(field)
        }
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setView(frame)
            // The listener is replaced once shown, so a refused name does not close the dialog.
            .setPositiveButton(confirmRes, null)
            .setNegativeButton(cancelRes, null)
            .create()
        dialog.setOnShowListener {
            val save = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            fun recheck(): ContactNameCheck = ContactNames.check(field.text.toString()).also { check ->
                save.isEnabled = ContactNameRules.buttonEnabled(check, showKeepLongerNameChoice)
                field.error = if (check is ContactNameCheck.Invalid) activity.getString(R.string.contact_name_invalid) else null
            }
            recheck()
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    recheck()
                }
            })
            save.setOnClickListener {
                val check = recheck()
                when (ContactNameRules.onSave(check, showKeepLongerNameChoice)) {
                    ContactNameRules.SaveAction.SAVE -> {
                        dialog.dismiss()
                        onSave((check as ContactNameCheck.Valid).name)
                    }
                    ContactNameRules.SaveAction.SAVE_BLANK -> {
                        dialog.dismiss()
                        onSave("")
                    }
                    ContactNameRules.SaveAction.SHOW_EMPTY_ERROR ->
                        field.error = activity.getString(R.string.contact_name_empty)
                    ContactNameRules.SaveAction.NONE -> Unit
                }
            }
        }
        dialog.show()
        return dialog
    }
}
