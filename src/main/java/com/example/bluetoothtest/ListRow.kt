/*
 * Carries what one list row shows: texts, icon and tint, optional avatar color or initial, badge,
 * live marker, chevron and enabled flag.
 */
package com.example.bluetoothtest

data class ListRow(
    val title: String,
    val subtitle: String,
    val iconRes: Int,
    val iconTintRes: Int = R.color.text_primary,
    val avatarColor: Int? = null,
    val badge: ContactVerification? = null,
    val enabled: Boolean = true,
    val contentDescription: String? = null,
    val initial: String? = null,
    val live: Boolean = false,
    val chevron: Boolean = true
)
