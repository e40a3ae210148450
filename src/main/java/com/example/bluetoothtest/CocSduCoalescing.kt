package com.example.bluetoothtest

/**
 * Optional coalescing of LE CoC writes into SDUs sized to the socket limit,
 * applied only on stacks matched by the device-family policy entry below.
 */
object CocSduCoalescing {
    /** Device-family policy entry id; also accepted as a switch-off key. */
    const val ENTRY_ID = "android-11-coc-small-sdu-coalescing"

    /** Coalescing applies only when requested, not switched off, and the
     *  policy entry matches the current device traits. */
    fun effective(
        requested: Boolean = DebugTunables.cocCoalesceSdus,
        traits: DeviceTraits? = runCatching { DeviceTraits.current() }.getOrNull(),
        disabled: Set<String> = runCatching { DeviceFamilyPolicy.switchedOff }.getOrDefault(emptySet()),
    ): Boolean {
        // Traits that cannot be read, because the lookup threw, turn coalescing off.
        if (!requested || traits == null) return false
        // "all" switches off every policy entry, this one included.
        if ("all" in disabled || ENTRY_ID in disabled) return false
        // Without a registered entry the stack counts as not matched.
        val entry = DeviceFamilyPolicy.entries.find { it.id == ENTRY_ID } ?: return false
        return entry.matcher.matches(traits)
    }

    /** Benchmark line describing the requested and effective SDU sizing. */
    fun line(requested: Boolean, effective: Boolean, singlePdu: Boolean,
             chunk: Int?, maxTransmit: Int, maxReceive: Int): String {
        val req = when {
            requested -> "coalesce"
            singlePdu -> "single_pdu"
            else -> "socket_limit"
        }
        val eff = when {
            effective -> "coalesce"
            singlePdu -> "single_pdu"
            else -> "socket_limit"
        }
        // The reason appears only when coalescing was asked for but the device policy refused it.
        val reason = if (requested && !effective) " | reason=stack_not_matched" else ""
        return "BENCHMARK coc_sdu: requested=$req | effective=$eff | sduBytes=${chunk ?: "unchunked"} | maxTx=$maxTransmit | maxRx=$maxReceive$reason"
    }
}
