package com.example.bluetoothtest

/**
 * A predicate over [DeviceTraits].
 *
 * Every constraint is optional and combines with AND: the matcher fires only when *all*
 * present constraints hold. An empty criterion set matches every phone, so an empty
 * matcher is the universal baseline.
 */
data class DeviceMatcher(
    val sdkMin: Int? = null,
    val sdkMax: Int? = null,
    val hardware: Set<String> = emptySet(),
    val boards: Set<String> = emptySet(),
    /** Board prefixes, e.g. "Sweet" matches Sweet / SweetIN / SweetCB / SweetB. */
    val boardPrefixes: Set<String> = emptySet(),
    val socFamilies: Set<SocFamily> = emptySet(),
    val socModelPrefixes: Set<String> = emptySet(),
    val manufacturers: Set<String> = emptySet(),
    /** OEM ROM skins; see [OemSkin]. */
    val skins: Set<OemSkin> = emptySet(),
    /**
     * Stack lineages of which at least one must cover the device's lineage, so this is
     * "covers", not "equals".
     */
    val stackLineages: Set<BluetoothStackLineage> = emptySet(),
    val controller: ControllerMatcher? = null,
    /**
     * Codec component name prefixes matched case-insensitively, e.g. "c2.android.". A
     * codec-only matcher matches every phone whose codec list carries any of these
     * prefixes. AND-combined like every other constraint.
     */
    val codecComponentPrefixes: Set<String> = emptySet(),
    /** Inclusive lower bound on android.os.Build.VERSION.SECURITY_PATCH, yyyy-MM-dd. */
    val patchMin: String? = null,
    /** Inclusive upper bound on android.os.Build.VERSION.SECURITY_PATCH, yyyy-MM-dd. */
    val patchMax: String? = null,
    val runtime: RuntimeMatcher? = null,
) {
    /**
     * Validating the bounds here keeps the string comparisons in matches() equivalent to date
     * order.
     */
    init {
        // Reject malformed bounds at construction.
        if (patchMin != null) require(SECURITY_PATCH_FORMAT.matches(patchMin)) {
            "patchMin must be yyyy-MM-dd: $patchMin"
        }
        if (patchMax != null) require(SECURITY_PATCH_FORMAT.matches(patchMax)) {
            "patchMax must be yyyy-MM-dd: $patchMax"
        }
    }

    /** True when this matcher applies to every phone (the baseline). */
    val universal: Boolean get() = this == DeviceMatcher()

    fun matches(t: DeviceTraits): Boolean {
        // The SDK bounds are inclusive at both ends.
        sdkMin?.let { if (t.sdkInt < it) return false }
        sdkMax?.let { if (t.sdkInt > it) return false }
        if (hardware.isNotEmpty() && hardware.none { it.equals(t.hardware, ignoreCase = true) }) return false
        // Exact boards and board prefixes form one constraint, and a hit of either kind passes it.
        // Both sides are lowercased, so "SweetIN" matches the prefix "sweet".
        if (boards.isNotEmpty() || boardPrefixes.isNotEmpty()) {
            val b = t.board.lowercase()
            val exact = boards.any { it.lowercase() == b }
            val prefixed = boardPrefixes.any { b.startsWith(it.lowercase()) }
            if (!exact && !prefixed) return false
        }
        if (socFamilies.isNotEmpty() && t.socFamily !in socFamilies) return false
        if (socModelPrefixes.isNotEmpty() && socModelPrefixes.none { t.socModel.startsWith(it, ignoreCase = true) }) return false
        if (manufacturers.isNotEmpty() && manufacturers.none { it.equals(t.manufacturer, ignoreCase = true) }) return false
        if (skins.isNotEmpty() && t.oemSkin !in skins) return false
        // An entry passes when it covers the device's lineage, not only when it equals it.
        if (stackLineages.isNotEmpty() && stackLineages.none { it.covers(t.stackLineage) }) return false
        if (patchMin != null || patchMax != null) {
            val patch = t.securityPatch
            // A device whose SECURITY_PATCH is not yyyy-MM-dd fails whenever either bound is set,
            // because its string cannot be ordered against the bounds.
            if (!SECURITY_PATCH_FORMAT.matches(patch)) return false
            // Plain string comparison follows date order because both sides are zero-padded
            // yyyy-MM-dd, e.g. "2023-09-05" < "2023-10-01". Both bounds are inclusive.
            if (patchMin != null && patch < patchMin) return false
            if (patchMax != null && patch > patchMax) return false
        }
        runtime?.let { if (!it.matches(t.runtime)) return false }
        controller?.let { if (!it.matches(t.controller)) return false }
        // Passes when any reported component starts with any listed prefix. A device with no codec
        // components fails whenever prefixes are set.
        if (codecComponentPrefixes.isNotEmpty() &&
            t.codecComponents.none { component -> codecComponentPrefixes.any { component.startsWith(it, ignoreCase = true) } }
        ) return false
        return true
    }

    /**
     * A human-readable summary of the criteria. Lists only the constraints that are
     * actually set, so the universal baseline reads as "every phone".
     */
    fun describe(): String {
        // Checked first because an empty parts list would otherwise join to an empty string.
        if (universal) return "every phone"
        // Unset constraints yield null and are dropped. Sets are sorted so the text does not
        // depend on set iteration order.
        val parts = listOfNotNull(
            when {
                sdkMin != null && sdkMax != null -> "API $sdkMin-$sdkMax"
                sdkMin != null -> "API >= $sdkMin"
                sdkMax != null -> "API <= $sdkMax"
                else -> null
            },
            if (hardware.isNotEmpty()) "Build.HARDWARE in ${hardware.sorted()}" else null,
            if (boards.isNotEmpty() || boardPrefixes.isNotEmpty()) {
                val names = boards.sorted()
                val prefixes = if (boardPrefixes.isNotEmpty()) " or prefix ${boardPrefixes.sorted()}" else ""
                "Build.BOARD in $names$prefixes"
            } else null,
            if (socFamilies.isNotEmpty()) "SoC ${socFamilies.map(SocFamily::name).sorted()}" else null,
            if (socModelPrefixes.isNotEmpty()) "SOC_MODEL prefix ${socModelPrefixes.sorted()}" else null,
            if (manufacturers.isNotEmpty()) "manufacturer ${manufacturers.sorted()}" else null,
            if (skins.isNotEmpty()) "skin ${skins.map(OemSkin::name).sorted()}" else null,
            if (stackLineages.isNotEmpty()) "stack ${stackLineages.map(BluetoothStackLineage::name).sorted()}" else null,
            if (patchMin != null || patchMax != null) {
                when {
                    patchMin != null && patchMax != null -> "security patch $patchMin..$patchMax"
                    patchMin != null -> "security patch >= $patchMin"
                    else -> "security patch <= $patchMax"
                }
            } else null,
            runtime?.let { "runtime ${it.describe()}" },
            controller?.let { "controller ${it.describe()}" },
            if (codecComponentPrefixes.isNotEmpty()) "has codec ${codecComponentPrefixes.sorted()}" else null,
        )
        return parts.joinToString("; ")
    }
}
