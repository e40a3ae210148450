package com.example.bluetoothtest

/**
 * Adapter-on recovery: the re-arm side of [BluetoothEpochCore], with a
 * structured why-log per restart or no-op.
 *
 * Gate: [DebugTunables.bluetoothOnRecovery].
 */
object BluetoothOnRecovery {
    const val COMPONENT_SCANNER = "scanner"
    const val COMPONENT_STREAM_ADVERTISE = "stream_advertise"
    const val COMPONENT_CALL_LISTENER = "call_listener"
    const val COMPONENT_VIEWER_LINK = "viewer_link"

    /**
     * Read on each access, so a change to the tunable applies to the next check.
     */
    val enabled: Boolean
        get() = DebugTunables.bluetoothOnRecovery

    /**
     * @param component one of the COMPONENT_ constants.
     * @param action what the component did.
     * @param reason a stable why-code, e.g. from [BluetoothOnRecoveryPolicy].
     * @param detail optional extra text appended to the line.
     */
    fun log(component: String, action: String, reason: String, detail: String = "") {
        scanLog(line(component, action, reason, detail))
    }

    /**
     * Pure string building, so the format is testable without logging. Example:
     * "bluetooth_on_recovery: component=scanner | action=restart | reason=paused_at_off". The " |
     * detail" suffix is added only when detail is non-empty.
     */
    internal fun line(component: String, action: String, reason: String, detail: String = ""): String {
        val suffix = if (detail.isEmpty()) "" else " | $detail"
        return "bluetooth_on_recovery: component=$component | action=$action | reason=$reason$suffix"
    }
}
