/*
 * Abstracts the clock, posting, tagged delayed tasks with cancellation, and a Wi-Fi thread check.
 */
package com.example.bluetoothtest

interface WifiScheduler {
    fun nowMs(): Long

    fun post(block: () -> Unit)

    fun postDelayed(
        tag: Any,
        delayMs: Long,
        block: () -> Unit,
    )

    fun cancel(tag: Any)

    fun isWifiThread(): Boolean
}
