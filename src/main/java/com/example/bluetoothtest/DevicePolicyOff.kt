package com.example.bluetoothtest

/**
 * Decides which device policy rules are switched off, either by id or by the "all" switch.
 */
object DevicePolicyOff {

    /**
     * An "all" entry in either set switches off every id, so one string disables the whole policy.
     */
    fun isOff(
        id: String,
        disabled: Set<String> = DeviceFamilyPolicy.switchedOff,
        viewOff: Set<String> = emptySet(),
    ): Boolean = "all" in disabled || id in disabled || "all" in viewOff || id in viewOff

    /**
     * The ids of the entries whose [DevicePolicyEntry.arm] predicate reports them as not on.
     */
    fun armsOff(entries: List<DevicePolicyEntry>): Set<String> =
        entries.filter { it.arm?.on?.let { off -> !off() } == true }.map { it.id }.toSet()

    /** Resolve the policy against its traits (incl. [DeviceTraits.policyOff]) and the switch state. */
    fun resolve(entries: List<DevicePolicyEntry>, traits: DeviceTraits, disabled: Set<String>): ResolvedDevicePolicy {
        val matching = entries.filter { it.matcher.matches(traits) }
        val implemented = matching.filter { !it.proposed }
        // component == null ⇒ the proposal applies regardless of codec components; otherwise only
        // when at least one of the device's codec components matches it.
        val proposals = matching.filter { entry ->
            entry.proposed && entry.supersededBy == null &&
                (entry.component?.let { comp -> traits.codecComponents.any { comp.matches(it) } } ?: true)
        }
        val switchedOff = implemented.filter { isOff(it.id, disabled, traits.policyOff) }
        // Subtracting keeps implemented's order; switched-off entries never reach active.
        val active = implemented - switchedOff.toSet()
        // Only an arm whose on() returns false lands here; a missing arm or predicate counts as
        // on, and switched-off entries are never checked.
        val armsOff = active.filter { it.arm?.on?.let { onTarget -> !onTarget() } == true }
        return ResolvedDevicePolicy(traits, disabled, active, switchedOff, proposals, armsOff)
    }
}
