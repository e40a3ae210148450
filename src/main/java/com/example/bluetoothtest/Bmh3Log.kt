/*
 * Formats bmh3 transcript entries, one line per call: a bmh3: prefix, then key=value fields joined
 * by " | ", with no state kept between calls.
 */
package com.example.bluetoothtest

/** Builds single-line bmh3 transcript entries from a fixed set of fields. */
object Bmh3Log {
    /**
     * Optional fields are appended only when non-null, so leaving both out gives five fields, e.g.
     * bmh3: event=gatt | role=r | order=none | result=ok | ms=12.
     */
    fun handshake(
        layer: String,
        role: String,
        order: Bmh3Order?,
        result: String,
        elapsedMs: Long,
        hint: Boolean? = null,
        pinned: Boolean? = null,
    ): String {
        val line = StringBuilder()
        line.append("bmh3: event=").append(layer)
        line.append(" | role=").append(role)
        line.append(" | order=").append(order?.name ?: "none")
        line.append(" | result=").append(result)
        line.append(" | ms=").append(elapsedMs)
        if (hint != null) line.append(" | hint=").append(hint)
        if (pinned != null) line.append(" | pinned=").append(pinned)
        return line.toString()
    }

    fun choice(version: Int, reason: String) =
        "bmh3: event=choice | version=$version | reason=$reason"

    fun present(
        layer: String,
        role: String,
        pseudonym: Boolean,
        reason: String,
        peer4: String? = null,
    ): String = buildString {
        append("bmh3: event=present | layer=").append(layer)
        append(" | role=").append(role)
        // The boolean prints as pseudonym or real rather than true or false.
        append(" | key=").append(if (pseudonym) "pseudonym" else "real")
        append(" | reason=").append(reason)
        if (peer4 != null) append(" | peer4=").append(peer4)
    }
}
