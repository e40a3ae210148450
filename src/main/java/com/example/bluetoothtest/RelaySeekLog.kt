/*
 * Builds one log line for each seek outcome: the role and result always come first, then each
 * optional field is appended as " | key=value" only when it is non-null.
 */
package com.example.bluetoothtest

/**
 * Одна строка лога на исход seek.
 */
object RelaySeekLog {

    fun line(
        role: String,
        result: String,
        ring: RelaySeekRings.Ring? = null,
        budget: Int? = null,
        selector: RelaySeekSelectors.Kind? = null,
        scanMs: Long? = null,
        dials: Int? = null,
        candidate: Int? = null,
        reason: String? = null,
    ): String = buildString {
        // Example: role "caller", result "ok" and budget 2 give "relayed_seek: role=caller |
        // result=ok | budget=2".
        append("relayed_seek: role=").append(role).append(" | result=").append(result)
        // Enum names are lowercased, so the ring and selector values match the lowercase style of
        // the other fields.
        if (ring != null) append(" | ring=").append(ring.name.lowercase())
        if (budget != null) append(" | budget=").append(budget)
        if (selector != null) append(" | selector=").append(selector.name.lowercase())
        if (scanMs != null) append(" | scan_ms=").append(scanMs)
        if (dials != null) append(" | dials=").append(dials)
        if (candidate != null) append(" | candidate=").append(candidate)
        if (reason != null) append(" | reason=").append(reason)
    }
}
