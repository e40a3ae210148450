package com.example.bluetoothtest

/**
 * One of the possible warnings about what a call displays.
 */
sealed class DisplayWarning {
    data object SameAsYourName : DisplayWarning()

    data class SaysTheyAre(
        val contactLabel: String,
    ) : DisplayWarning()

    data object LooksLikeGeneratedName : DisplayWarning()

    /**
     * One of the two alarm variants, along with KeyChanged. Any other variant is non-alarm unless
     * isAlarm names it.
     */
    data class NotYourContact(
        val contactLabel: String,
    ) : DisplayWarning()

    /** Same visible name used by [count] callers. */
    data class SeveralCallThemselves(
        val count: Int,
        val name: String,
    ) : DisplayWarning()

    data class KeyChanged(
        val contactLabel: String,
    ) : DisplayWarning()

    /**
     * Whether this warning is an alarm: true for [KeyChanged] and [NotYourContact],
     * false for every other variant.
     */
    val isAlarm: Boolean get() = this is KeyChanged || this is NotYourContact
}
