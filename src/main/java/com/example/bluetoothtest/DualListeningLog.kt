/*
 * Each function only builds a one-line string of pipe-separated key=value fields and logs nothing
 * itself; callers such as the attempt runner pass the result to their own sink. Most lines start
 * with "dual_listening: event=", but the fallback line uses a "call transport" prefix.
 */
package com.example.bluetoothtest

/**
 * Log lines describing dual listening: offers, the secondary listener, plans and fallbacks.
 */
object DualListeningLog {

    const val FALLBACK_NOTICE =
        "Using BLE GATT for this call: L2CAP did not connect"

    fun offer(hint: Boolean, summary: Int, secondary: String, reason: String? = null): String {
        // The reason field is added only when a reason is given, so a null reason leaves no empty
        // field.
        val reasonPart = if (reason != null) " | reason=$reason" else ""
        // The summary prints as at least two lowercase hex digits: 0x08 gives "0x08" and 26 gives
        // "0x1a".
        return "dual_listening: event=offer | hint=$hint" +
            " | summary=0x${"%02x".format(summary)}" +
            " | secondary=$secondary$reasonPart"
    }

    /** The detail is kept to one line of at most 80 characters. */
    fun secondary(state: String, secondaryServers: Int, detail: String?): String {
        // Newlines become spaces before the 80-character cut, so the limit counts the replaced
        // text.
        val detailPart = if (detail != null) " | detail=${detail.replace('\n', ' ').take(80)}" else ""
        // Any count above zero counts as open: 1 logs gattServers=2 and 0 logs gattServers=1.
        return "dual_listening: event=secondary | state=$state" +
            " | gattServers=${DualListeningBudget.gattServers(secondaryServers > 0)}" +
            " | adSets=${DualListeningBudget.advertisingSets(secondaryServers > 0)}$detailPart"
    }

    fun link(accepted: BluetoothTransportOption, primary: BluetoothTransportOption): String =
        "dual_listening: event=link | accepted=${accepted.name} | primary=${primary.name}"

    /** One line carries the whole plan, its attempts in order. */
    fun plan(endpoint: BluetoothTransportOption, attempts: List<BluetoothTransportOption>): String =
        "dual_listening: event=plan | endpoint=${endpoint.name}" +
            " | attempts=${attempts.joinToString(">") { it.name }}"

    /**
     * The zero-based index is logged one-based, so index 0 logs attempt=1.
     */
    fun attemptFailed(
        transport: BluetoothTransportOption,
        index: Int,
        error: Throwable,
        elapsedMs: Long,
    ): String =
        "dual_listening: event=attempt_failed | transport=${transport.name}" +
            " | attempt=${index + 1} | error=${error::class.java.simpleName} | elapsedMs=$elapsedMs"

    /**
     * Only the error's class name is logged, never its message, and a null error logs "none".
     */
    fun fallback(
        requested: BluetoothTransportOption,
        effective: BluetoothTransportOption,
        cocError: Throwable?,
        phaseMs: Long,
    ): String =
        "call transport: event=dual_fallback | requested=${requested.name}" +
            " | effective=${effective.name} | automatic=true | reason=dual_coc_failed" +
            " | cocError=${cocError?.let { it::class.java.simpleName } ?: "none"} | cocPhaseMs=$phaseMs"
}
