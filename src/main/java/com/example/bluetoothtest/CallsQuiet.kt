package com.example.bluetoothtest

/**
 * What the no-phone calls indicator and its refusal hint show, as pure data.
 */
internal object CallsQuiet {
    /** When the refusal hint may first appear. */
    const val EMPTY_HINT_AFTER_MS = 8_000L

    /** When the indicator settles: once the scan settles, the indicator hides
     * after this long. */
    const val INDICATOR_FOR_MS = 12_000L

    /** Shown while nearby and discovering; when [settles], only for the first
     * [INDICATOR_FOR_MS] of searching. */
    fun indicatorVisible(
        nearby: Boolean,
        discovering: Boolean,
        searchingForMs: Long,
        settles: Boolean,
    ): Boolean = nearby && discovering && (!settles || searchingForMs < INDICATOR_FOR_MS)

    /** Whether the refusal hint may surface. */
    fun emptyHintVisible(searchingForMs: Long): Boolean =
        searchingForMs >= EMPTY_HINT_AFTER_MS

    /** The notice text, or an empty line when there is none or it is blank. */
    fun line(actionableNotice: String?): String = actionableNotice?.takeIf { it.isNotBlank() }.orEmpty()
}
