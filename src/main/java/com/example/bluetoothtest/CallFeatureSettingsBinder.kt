package com.example.bluetoothtest

import android.content.SharedPreferences
import android.os.Build
import android.view.View
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch

/** Binds the call feature switches of the settings sheet to their stored values. */
internal class CallFeatureSettingsBinder(
    private val root: View,
    private val prefs: SharedPreferences,
    private val host: CallFeatureHost,
    private val current: () -> CallFeatureSet,
) {
    private class Row(
        val feature: CallFeature?,
        val switchId: Int,
        val get: (CallFeatureSet) -> Boolean,
    )

    private val rows = listOf(
        Row(CallFeature.MESSAGES, R.id.featureMessagesSwitch) { it.messages },
        Row(CallFeature.AUTO_SYNC, R.id.featureAutoSyncSwitch) { it.autoSync },
        // The lock-screen names switch is backed by NotificationPrivacy, not by a CallFeature pref.
        Row(null, R.id.featureLockScreenNamesSwitch) { false },
    )

    /**
     * Set while refresh() assigns isChecked, so the listener ignores those programmatic changes
     * instead of writing them back to prefs.
     */
    private var binding = false
    private val CallFeature.needsNotifications: Boolean
        get() = this == CallFeature.LOCK_SCREEN_CALLS || this == CallFeature.CALL_NOTIFICATIONS ||
            this == CallFeature.MESSAGES

    fun bind() {
        val ctx = root.context
        rows.forEach { row ->
            root.findViewById<MaterialSwitch>(row.switchId).setOnCheckedChangeListener { _, on ->
                if (binding || host.benchmarkLaunch) return@setOnCheckedChangeListener
                if (row.feature != null) {
                    // Every row with a non-null feature must have a prefKey; otherwise
                    // requireNotNull throws on the first toggle.
                    prefs.edit().putBoolean(requireNotNull(row.feature.prefKey), on).apply()
                    // Permission is requested only when switching on, never on switch-off.
                    if (on && row.feature.needsNotifications) host.requestNotificationPermission()
                } else {
                    NotificationPrivacy.setShowPeerNames(ctx, on)
                }
                // Refresh runs after the host is told, so current() can reflect the new value and
                // the auto-sync enabled state follows Messages.
                host.onCallFeaturesChanged()
                refresh()
            }
        }
        // Failures to open the system settings are ignored.
        root.rootView.findViewById<View>(R.id.featureFullScreenButton).setOnClickListener {
            runCatching { FullScreenIntentAccess.openSettings(ctx) }
        }
        refresh()
    }

    fun refresh() {
        val ctx = root.context
        val set = current()
        binding = true
        try {
            rows.forEach { row ->
                root.findViewById<MaterialSwitch>(row.switchId).apply {
                    isChecked = if (row.feature != null) row.get(set)
                                else NotificationPrivacy.showPeerNames(ctx)
                    // During a benchmark launch every switch is locked, and the listener also
                    // drops changes.
                    isEnabled = !host.benchmarkLaunch
                }
            }
            // Auto-sync is meaningless without Messages; mirror the dependency grey-out explicitly
            // (the binder-held set was built upstream with autoSync=f(messages), so current() already
            // resolves to false when messages off — this just keeps the switch visibly disabled).
            root.findViewById<MaterialSwitch>(R.id.featureAutoSyncSwitch).isEnabled =
                !host.benchmarkLaunch && set.messages
            // Show the full-screen intent prompt only when FullScreenIntentAccess says it is needed.
            val show = FullScreenIntentAccess.needsPrompt(
                Build.VERSION.SDK_INT, set.lockScreenCalls,
                FullScreenIntentAccess.canUse(ctx))
            val vis = if (show) View.VISIBLE else View.GONE
            // The safe calls skip the visibility update when the view is absent from the root
            // hierarchy.
            root.rootView.findViewById<View?>(R.id.featureFullScreenButton)?.visibility = vis
            root.rootView.findViewById<TextView?>(R.id.featureFullScreenText)?.visibility = vis
            root.findViewById<View>(R.id.featureBenchmarkNote).visibility =
                if (host.benchmarkLaunch) View.VISIBLE else View.GONE
        } finally {
            // Reset in finally so a failed view lookup cannot leave the listener permanently
            // muted.
            binding = false
        }
    }
}
