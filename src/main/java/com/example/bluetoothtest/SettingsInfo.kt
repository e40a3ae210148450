package com.example.bluetoothtest

import android.content.Context
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Shared explainer dialog for the settings screen — one place for the dialog
 * contract (titled, single close button). Dialog text stays at the call site;
 * this owns only the mechanics.
 */
object SettingsInfo {
    fun show(context: Context, @StringRes title: Int, @StringRes message: Int) {
        // Both resources are resolved here, so the two overloads share one dialog build.
        show(context, context.getString(title), context.getString(message))
    }

    fun show(context: Context, title: CharSequence, message: CharSequence) {
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.info_close, null)
            .show()
    }
}
