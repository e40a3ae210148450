package com.example.bluetoothtest

data class DisplayIdentity(
    val rank: DisplayRank,
    val title: String,
    /** Optional note shown after the title. */
    val titleNote: String?,
    val subtitle: String?,
    val mark: DisplayMark,
    val warning: DisplayWarning?,
    val speech: String,
) {
    /** The title, when it is a self-claimed name. */
    val claimedName: String?
        get() = title.takeIf { rank == DisplayRank.SELF_CLAIMED }

    /** Title and note as plain text. */
    val plain: String
        get() = titleNote?.let { "$title, $it" } ?: title
}
