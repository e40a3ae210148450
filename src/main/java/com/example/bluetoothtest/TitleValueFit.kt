package com.example.bluetoothtest

/** Decides whether a title and its value no longer fit side by side and must stack. */
object TitleValueFit {
    /**
     * Stacking happens only when the total strictly exceeds available. 100 + 16 + 60 = 176 > 170
     * stacks, while an exact fit stays on one row.
     */
    fun stack(titleWidth: Int, valueWidth: Int, gap: Int, available: Int) =
        titleWidth + gap + valueWidth > available
}
