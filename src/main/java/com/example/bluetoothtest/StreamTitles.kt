package com.example.bluetoothtest

/**
 * Process-wide stream titles.
 */
object StreamTitles {
    val board = TitleBoard()

    @Volatile
    var pagesReceived: Long = 0

    @Volatile
    var onNewTitle: (() -> Unit)? = null

    // Last title surfaced per token; cleared once it holds 64 entries.
    private val shown = HashMap<Int, String>()

    @Synchronized
    fun isNew(token: Int, title: String): Boolean {
        // The same title for the same token is not surfaced twice.
        if (shown[token] == title) return false
        // After clearing, titles already surfaced report as new again.
        if (shown.size >= 64) shown.clear()
        shown[token] = title
        return true
    }
}
