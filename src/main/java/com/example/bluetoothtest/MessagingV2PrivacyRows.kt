/*
 * Binds the messaging settings rows to SharedPreferences and pushes every change into
 * MessagingV2Options. bind hides the whole container when V2 messaging is off; otherwise it loads
 * the stored choices, sets the read-receipt switch and the auto-download label, and wires the
 * listeners. Each listener writes its preference first, then rebuilds the full choices from prefs
 * with readChoices and applies them.
 */
package com.example.bluetoothtest

import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * The messaging settings rows: read-receipt toggle and auto-download ceiling
 * picker. Shown only when V2 messaging is enabled.
 */
class MessagingV2PrivacyRows(
    private val activity: AppCompatActivity,
    private val container: View,
    private val prefs: SharedPreferences,
) {
    private val text = AndroidThreadText(activity)

    fun bind() {
        if (!MessagingV2Feature.enabled) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        val choices = readChoices(prefs)

        val receipts = container.findViewById<MaterialSwitch>(R.id.mv2PrivacyReceipts)
        // The old listener is cleared before isChecked is set, so a repeated bind does not write
        // prefs or reapply choices just for restoring the stored state.
        receipts.setOnCheckedChangeListener(null)
        receipts.isChecked = choices.readReceipts
        receipts.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(MessagingV2UserChoices.PREF_READ_RECEIPTS, isChecked).apply()
            // Both fields are re-read from prefs, so the auto-download value is applied along with
            // the receipt toggle; applyChoices does nothing in benchmark runs.
            MessagingV2Options.applyChoices(readChoices(prefs))
        }
        container.findViewById<View>(R.id.mv2PrivacyReceiptsInfo).setOnClickListener {
            SettingsInfo.show(
                activity,
                text.get("mv2_ui_settings_read_receipts"),
                text.get("mv2_ui_settings_read_receipts_info"),
            )
        }

        val autoValue = container.findViewById<TextView>(R.id.mv2PrivacyAutoValue)
        autoValue.setText(text.get(AutoDownloadChoices.key(choices.autoDownloadMb)))
        container.findViewById<View>(R.id.mv2PrivacyAutoRow).setOnClickListener {
            // Prefs are read on each click rather than reusing the choices captured at bind, so
            // the preselected item follows the latest saved value.
            val current = AutoDownloadChoices.nearest(readChoices(prefs).autoDownloadMb)
            val labels = AutoDownloadChoices.MEGABYTES
                .map { text.get(AutoDownloadChoices.key(it)) }
                .toTypedArray()
            MaterialAlertDialogBuilder(activity)
                .setTitle(text.get("mv2_ui_settings_autodl"))
                .setSingleChoiceItems(labels, AutoDownloadChoices.MEGABYTES.indexOf(current)) { dialog, which ->
                    val mb = AutoDownloadChoices.MEGABYTES[which]
                    // The write must come before applyChoices, which reads its input back from
                    // prefs.
                    prefs.edit().putInt(MessagingV2UserChoices.PREF_AUTO_DOWNLOAD_MB, mb).apply()
                    autoValue.setText(text.get(AutoDownloadChoices.key(mb)))
                    MessagingV2Options.applyChoices(readChoices(prefs))
                    dialog.dismiss()
                }
                .show()
        }
        container.findViewById<View>(R.id.mv2PrivacyAutoInfo).setOnClickListener {
            SettingsInfo.show(
                activity,
                text.get("mv2_ui_settings_autodl"),
                text.get("mv2_ui_settings_autodl_info"),
            )
        }
    }

    companion object {
        /**
         * With nothing stored, read receipts default to off and auto-download starts from 8 MB
         * before AutoDownloadChoices.nearest is applied.
         */
        fun readChoices(prefs: SharedPreferences) = MessagingV2UserChoices(
            readReceipts = prefs.getBoolean(MessagingV2UserChoices.PREF_READ_RECEIPTS, false),
            autoDownloadMb = AutoDownloadChoices.nearest(
                prefs.getInt(MessagingV2UserChoices.PREF_AUTO_DOWNLOAD_MB, 8),
            ),
        )
    }
}
