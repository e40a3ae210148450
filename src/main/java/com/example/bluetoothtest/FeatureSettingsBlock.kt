package com.example.bluetoothtest

import android.app.Activity
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * A block of feature switches. It shows one row per [FeatureSpec] the caller
 * hands in, in the caller's order. Each row has an info glyph and a one-line
 * description. Host activities embed an empty container in their own layout and
 * call [bind]. The block inflates its rows into that container once, because
 * [rows] survives later rebinds. [refresh] re-reads every switch from a fresh
 * snapshot each time it runs.
 *
 * The host supplies extra values via [Host.extra], so this block never reads
 * the launch itself.
 */
class FeatureSettingsBlock(
    private val container: ViewGroup,
    private val specs: List<FeatureSpec>,
    private val prefs: SharedPreferences,
    private val host: Host,
    // True: a row whose feature depends on others is indented under its parent.
    private val indentDependents: Boolean = false
) {

    interface Host {
        val benchmarkLaunch: Boolean
        fun extra(name: String): Boolean?
        fun onChanged(spec: FeatureSpec, enabled: Boolean)
        /** Per-row description override. Null keeps the spec's descriptionRes. */
        fun rowNote(spec: FeatureSpec, on: Boolean, snapshot: FeatureSnapshot): CharSequence? = null
        /** Summary text for the info dialog. Null falls back to the
         *  description line. */
        fun describe(spec: FeatureSpec, deliver: (CharSequence?) -> Unit) = deliver(null)
        /** Intercepts an off->on tap. [proceed] runs the normal enable.
         *  Return false to enable directly. */
        fun confirmEnable(spec: FeatureSpec, proceed: () -> Unit): Boolean = false
    }

    private class Row(val spec: FeatureSpec, val switch: MaterialSwitch, val description: TextView) {
        // True while the row shows a host-supplied note instead of its static
        // description, so the next refresh can restore the description line.
        var noted = false
    }

    private val rows = ArrayList<Row>()

    /** On the first call, inflates one row per titled, non-constant spec.
     *  Every call refreshes all switches. */
    fun bind() {
        // Rows are built only while the list is empty. If no spec passes the filter, every later
        // bind repeats this pass and adds nothing.
        if (rows.isEmpty()) {
            val inflater = LayoutInflater.from(container.context)
            val realRows = specs.filter { it.titleRes != 0 && !it.constant }
            for ((i, spec) in realRows.withIndex()) {
                // The row is inflated unattached so the container's layout params apply. The
                // addView below attaches it.
                val row = inflater.inflate(R.layout.item_feature_switch, container, false)
                val switch = row.findViewById<MaterialSwitch>(R.id.featureRowSwitch)
                row.findViewById<TextView>(R.id.featureRowInfo).setText(spec.titleRes)
                switch.contentDescription = row.context.getString(spec.titleRes)
                if (spec.iconRes != 0) {
                    row.findViewById<ImageView>(R.id.featureRowIcon).apply {
                        setImageResource(spec.iconRes)
                        visibility = View.VISIBLE
                    }
                }
                row.findViewById<TextView>(R.id.featureRowDescription).setText(spec.descriptionRes)
                row.findViewById<View>(R.id.featureRowInfo).setOnClickListener {
                    // Opens the info dialog. It uses the host's summary when there
                    // is one, else the description line. Nothing is shown once the
                    // activity is going away.
                    val ctx = row.context
                    host.describe(spec) { generated ->
                        if (ctx !is Activity || (!ctx.isFinishing && !ctx.isDestroyed)) {
                            SettingsInfo.show(ctx, ctx.getString(spec.titleRes),
                                generated ?: ctx.getString(spec.descriptionRes))
                        }
                    }
                }
                if (indentDependents && spec.dependsOn.isNotEmpty()) {
                    // A dependent feature indents the whole row under its parent.
                    row.setPaddingRelative(
                        row.resources.getDimensionPixelSize(R.dimen.settings_dependent_indent), 0, 0, 0)
                }
                // Only the first row drops its top margin, so the block starts flush with the
                // container.
                if (i == 0) {
                    (switch.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 0
                }
                switch.setOnCheckedChangeListener { _, checked ->
                    if (!binding) onUserToggle(spec, switch, checked)
                }
                container.addView(row)
                // The description view is kept so refresh can swap in a note and later restore the
                // line.
                rows.add(Row(spec, switch, row.findViewById(R.id.featureRowDescription)))
            }
        }
        refresh()
    }

    /** Re-reads every row from a fresh snapshot. A switch is enabled only when
     *  all of its parents are on and this is not a benchmark launch. */
    fun refresh() {
        val snapshot =
            FeatureCatalog.resolveAll(host.benchmarkLaunch, host::extra, ::stored)
        binding = true
        for (row in rows) {
            // An empty dependsOn makes all() true, so a feature with no parents is gated only by
            // the benchmark flag.
            val parentsOn = row.spec.dependsOn.all(snapshot::isOn)
            row.switch.isChecked = snapshot.isOn(row.spec)
            // The note is asked for on every refresh. A later null restores the static description
            // through noted.
            val note = host.rowNote(row.spec, snapshot.isOn(row.spec), snapshot)
            if (note != null) {
                row.description.text = note
                row.noted = true
            } else if (row.noted) {
                row.description.setText(row.spec.descriptionRes)
                row.noted = false
            }
            // This is set on every pass, so a parent turning off disables its dependents in the
            // same refresh.
            row.switch.isEnabled = !host.benchmarkLaunch && parentsOn
        }
        binding = false
    }

    // Set while switches change in code, so their listeners ignore it.
    private var binding = false

    private fun onUserToggle(spec: FeatureSpec, switch: MaterialSwitch, checked: Boolean) {
        // Taps do nothing on a benchmark launch, and refresh puts the switch back to its resolved
        // value.
        if (host.benchmarkLaunch) {
            refresh()
            return
        }
        if (checked) {
            // Give the host a chance to intercept the on-tap. Proceeding
            // commits the enable.
            binding = true
            // The binding flag around this write keeps the listener from re-entering onUserToggle
            // for the snap-back.
            switch.isChecked = false // snap back until the enable is committed
            binding = false
            // When the host returns true it owns proceed, and the switch stays off until proceed
            // commits and the refresh checks it.
            if (host.confirmEnable(spec) { commit(spec, true) }) return
        }
        commit(spec, checked)
    }

    private fun commit(spec: FeatureSpec, enabled: Boolean) {
        // A spec without a prefKey returns here, so nothing is saved, nothing is refreshed and the
        // host is not told. apply() updates the in-memory prefs at once, so the refresh below
        // already reads the new value.
        prefs.edit().putBoolean(spec.prefKey ?: return, enabled).apply()
        refresh()
        // This runs after refresh, so the host sees rows that already show the change.
        host.onChanged(spec, enabled)
    }

    // Persisted state, or null when the key was never written.
    private fun stored(key: String): Boolean? =
        if (prefs.contains(key)) prefs.getBoolean(key, false) else null

}
