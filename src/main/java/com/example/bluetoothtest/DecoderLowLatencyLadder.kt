/*
 * Builds an ordered list of decoder format-key sets, called rungs, that run from the most
 * aggressive low-latency request to an empty one. plan picks base keys from the standard
 * low-latency feature or a default vendor key. It can add vendor keys that the codec advertises,
 * the MediaTek keys and a priority rung. planAdd drops repeated key sets, and label names each
 * rung.
 */
package com.example.bluetoothtest

internal object DecoderLowLatencyLadder {
    const val KEY_LOW_LATENCY = "low-latency"
    const val KEY_PRIORITY = "priority"
    const val VENDOR_GENERIC = "vendor.low-latency.enable"
    const val VENDOR_QTI = "vendor.qti-ext-dec-low-latency.enable"
    const val VENDOR_RTC = "vendor.rtc-ext-dec-low-latency.enable"

    val KNOWN_VENDOR_KEYS = listOf(
        "vendor.qti-ext-dec-low-latency.enable",
        "vendor.rtc-ext-dec-low-latency.enable",
        "vendor.low-latency.enable"
    )
    val MEDIATEK_FORMAT_KEYS = listOf(
        "vdec-lowlatency" to 1,
        "vdec-no-record" to 1,
        "use-clearmotion-mode" to 0
    )

    private val INTERESTING = Regex(
        "latency|lowlat|clearmotion|picture-order|reorder|norecord|no-record",
        RegexOption.IGNORE_CASE
    )

    fun isMediaTekDecoder(componentName: String): Boolean =
        componentName.startsWith("OMX.MTK.") || componentName.startsWith("c2.mtk.")

    fun plan(
        componentName: String,
        featureLowLatency: Boolean,
        preferLowLatency: Boolean,
        ladder: Boolean,
        priority: Boolean,
        vendorParameters: Collection<String>?,
        defaultVendorKey: String? = null
    ): List<Rung> {
        val baseKeys = linkedMapOf<String, Int>()
        when {
            // The standard key wins when the feature is supported and preferred. When it is not
            // preferred, there are no base keys. Otherwise defaultVendorKey is used if given, and
            // base stays empty if it is null.
            featureLowLatency && preferLowLatency ->
                baseKeys[KEY_LOW_LATENCY] = 1
            !preferLowLatency ->
                Unit
            defaultVendorKey != null ->
                baseKeys[defaultVendorKey] = 1
        }

        // With neither ladder nor priority, there is one base rung. A plain fallback is added only
        // for a non-standard base, giving for example "vendor(k)" then "plain". An empty base
        // yields just "plain".
        if (!ladder && !priority) {
            val label = label(baseKeys.keys, false, false)
            val rungs = mutableListOf(Rung(label, baseKeys))
            if (baseKeys.isNotEmpty() && !baseKeys.containsKey(KEY_LOW_LATENCY)) {
                rungs.add(Rung("plain", emptyMap()))
            }
            return rungs
        }

        val vendorKeys = linkedMapOf<String, Int>()
        if (ladder) {
            // Only listed vendor keys are kept, in KNOWN_VENDOR_KEYS order. MediaTek keys depend
            // only on the name prefix, not on vendorParameters.
            val presentKeys = vendorParameters?.toSet() ?: emptySet()
            KNOWN_VENDOR_KEYS.filter(presentKeys::contains)
                .forEach { key -> vendorKeys[key] = 1 }
            if (isMediaTekDecoder(componentName)) {
                MEDIATEK_FORMAT_KEYS.forEach { (key, value) -> vendorKeys[key] = value }
            }
        }

        // For a shared key, the value from vendorKeys overrides the base value.
        val evidenceKeys = baseKeys + vendorKeys
        return buildList {
            // The order is priority, base plus vendor, base, then empty. For example, base
            // {low-latency} with priority and no vendor keys gives "low-latency+priority0",
            // "low-latency", "plain".
            if (priority) {
                planAdd(this, evidenceKeys + (KEY_PRIORITY to 0), vendorKeys.isNotEmpty(), true)
            }
            if (vendorKeys.isNotEmpty()) {
                planAdd(this, baseKeys + vendorKeys, true, false)
            }
            planAdd(this, baseKeys, false, false)
            planAdd(this, emptyMap(), false, false)
        }
    }

    // Adds a rung unless an earlier rung already uses the same keys.
    private fun planAdd(
        rungs: MutableList<Rung>,
        keys: Map<String, Int>,
        hasVendor: Boolean,
        hasPriority: Boolean
    ) {
        val rung = Rung(label(keys.keys, hasVendor, hasPriority), keys)
        // The check compares whole maps, values included, so an empty base merges into the final
        // plain rung.
        if (rungs.none { it.keys == rung.keys }) rungs.add(rung)
    }

    /**
     * Any key other than low-latency or priority is listed as a vendor key, joined with "+".
     */
    private fun label(keys: Set<String>, hasVendor: Boolean, hasPriority: Boolean): String {
        val label = buildList {
            if (keys.contains(KEY_LOW_LATENCY)) add(KEY_LOW_LATENCY)
            val vendorKeys = keys.filter { it != KEY_LOW_LATENCY && it != KEY_PRIORITY }
            if (hasVendor || vendorKeys.isNotEmpty()) add("vendor(${vendorKeys.joinToString("+")})")
            if (hasPriority) add("priority0")
        }.joinToString("+")
        return label.ifEmpty { "plain" }
    }

    /**
     * This is true only when a standard, known vendor or MediaTek low-latency key equals exactly
     * 1.
     */
    fun requestsLowLatency(keys: Map<String, Int>): Boolean =
        keys[KEY_LOW_LATENCY] == 1 ||
            KNOWN_VENDOR_KEYS.any { keys[it] == 1 } ||
            keys["vdec-lowlatency"] == 1

    /**
     * Returns names matching the regex case-insensitively, sorted. Null input gives an empty list.
     */
    fun interestingVendorParameters(vendorParameters: Collection<String>?): List<String> =
        vendorParameters.orEmpty().filter(INTERESTING::containsMatchIn).sorted()

    data class Rung(val label: String, val keys: Map<String, Int>)
}
