package com.example.bluetoothtest

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Binds a contact's verification state into a small badge [TextView] plus an
 * optional [check] view. The check shows only for a verified state. The badge
 * hides for a null or verified state, shows for a mismatch, and shows for an
 * unverified state only when [showUnverified] is set.
 */
fun bindVerificationBadge(
    badge: TextView,
    state: ContactVerification?,
    check: View? = null,
    showUnverified: Boolean = false
) {
    val context = badge.context
    // Set before the early return, so the check view is updated even when the badge is hidden.
    check?.visibility = if (state == ContactVerification.VERIFIED) View.VISIBLE else View.GONE
    if (state == null
        || state == ContactVerification.VERIFIED
        || (state == ContactVerification.UNVERIFIED && !showUnverified)
    ) {
        badge.visibility = View.GONE
        return
    }
    // Only a mismatch reaches the else branch. Null, verified and hidden unverified states have
    // already returned.
    val (labelRes, badgeIcon) = when (state) {
        ContactVerification.UNVERIFIED -> R.string.verification_unverified to R.drawable.ic_lock
        else -> R.string.verification_mismatch to R.drawable.ic_warning
    }
    badge.setText(labelRes)
    // Text, tint and icon are set on every visible bind, so no earlier state's styling remains.
    badge.setTextColor(ContextCompat.getColor(context, R.color.text_primary))
    badge.backgroundTintList =
        ContextCompat.getColorStateList(context, R.color.surface_raised)
    badge.setCompoundDrawablesRelativeWithIntrinsicBounds(badgeIcon, 0, 0, 0)
    badge.compoundDrawableTintList =
        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.text_primary))
    badge.visibility = View.VISIBLE
}
