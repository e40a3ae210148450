package com.example.bluetoothtest

import java.io.OutputStream

/**
 * The forwarding-side consumer of the coalescing matrix entry: one decision,
 * two surfaces — the final SDU size applied to a handed-off transfer CoC and
 * the effectiveness reason appended to the forwarding flow summary.
 */
object ForwardingCocCoalescing {
    const val ENTRY_ID = "pre-android-13-coc-congested-write-loss"

    /**
     * If traits cannot be read, coalescing is off; if the switched-off set cannot be read, nothing
     * counts as switched off.
     */
    fun effective(
        requested: Boolean = DebugTunables.relayCocCoalesce,
        traits: DeviceTraits? = runCatching { DeviceTraits.current() }.getOrNull(),
        disabled: Set<String> = runCatching { DeviceFamilyPolicy.switchedOff }.getOrDefault(emptySet()),
    ): Boolean {
        if (!requested || traits == null) return false
        // "all" switches off every entry, this one included.
        if ("all" in disabled || ENTRY_ID in disabled) return false
        // If the entry is absent from the matrix, coalescing stays off.
        val entry = DeviceFamilyPolicy.entries.firstOrNull { it.id == ENTRY_ID } ?: return false
        return entry.matcher.matches(traits)
    }

    fun suffix(requested: Boolean, effective: Boolean): String =
        " | scope=forwarding" +
            " | relayCoalesce=${if (requested) "requested" else "off"}" +
            " | relayEffective=$effective" +
            if (requested && !effective) " | relayReason=stack_not_matched" else ""

    /**
     * Applies the resolved SDU size to a handed-off transfer stream and
     * returns the benchmark line describing what happened, or null when
     * coalescing was not requested. A stream without the SDU hooks is
     * reported, not touched.
     */
    fun applyToHandedOffLink(
        output: OutputStream,
        link: String,
        requested: Boolean = DebugTunables.relayCocCoalesce,
        effective: Boolean = effective(requested),
        singlePdu: Boolean = DebugTunables.cocSinglePduSdus,
    ): String? {
        if (!requested) return null
        val sdu = output as? CocSduOutputStream
        // Read before the change so the line can show both sizes.
        val before = sdu?.chunkBytes
        if (effective && sdu != null) {
            // A null result from cocWriteChunkBytes keeps the existing chunk size.
            sdu.chunkBytes = cocWriteChunkBytes(
                sdu.maxTransmitBytes, sdu.maxReceiveBytes,
                singlePduSdus = singlePdu, coalesceSdus = true,
            ) ?: sdu.chunkBytes
        }
        return "${if (BuildConfig.DEBUG) "BENCHMARK " else ""}coc_sdu: scope=forwarding_handoff" +
            " | link=$link" +
            " | relayCoalesce=requested" +
            " | relayEffective=${effective && sdu != null}" +
            " | sduBytesBefore=${before ?: "unchunked"}" +
            " | sduBytes=${sdu?.chunkBytes ?: "unchunked"}" +
            when {
                // An unmatched stack is reported ahead of a non-CoC stream, and relayEffective is
                // true only when both checks pass.
                !effective -> " | relayReason=stack_not_matched"
                sdu == null -> " | relayReason=not_a_coc_media_stream"
                else -> ""
            }
    }
}
