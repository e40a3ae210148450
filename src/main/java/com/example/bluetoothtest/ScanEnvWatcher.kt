/*
 * Remembers the last snapshot and, on each mode change, pulls a fresh one from provider. onChanged
 * fires only when blockedReason differs, or on the first call if seed was never used. onUnblocked
 * additionally fires when blockedReason goes from non-null to null.
 */
package com.example.bluetoothtest

class ScanEnvWatcher(
    private val provider: () -> ScanEnvSnapshot,
    private val onUnblocked: (ScanEnvSnapshot) -> Unit,
    private val onChanged: (ScanEnvSnapshot) -> Unit = {},
) {
    private var previous: ScanEnvSnapshot? = null

    fun seed(snapshot: ScanEnvSnapshot) {
        previous = snapshot
    }

    fun onModeChanged() {
        val now = provider()
        val before = previous
        previous = now
        if (before != null && before.blockedReason == now.blockedReason) return
        onChanged(now)
        if (before?.blockedReason != null && now.blockedReason == null) {
            onUnblocked(now)
        }
    }
}
