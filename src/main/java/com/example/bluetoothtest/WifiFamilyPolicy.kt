package com.example.bluetoothtest

/**
 * Samsung Exynos spending at most one Wi-Fi Aware data path: a
 * low-confidence, experimental roster entry. The runtime already reads the
 * real number from Characteristics and learns a lower cap from a failed
 * request, so this entry only matters if those over-report; the Wi-Fi
 * census decides whether it can be promoted.
 */
object WifiFamilyPolicy {
    /**
     * Passed as reviewedAt in the entry below.
     */
    private const val REVIEWED = "2026-11-04"

    /**
     * The policy list is empty and the entry is dormant, so the one-path cap lives only in the
     * text fields. Matching the SoC family applies nothing from this entry by itself. Confidence
     * LOW, regression tests "none" and EXPERIMENTAL validation all mark it as unproven.
     */
    val entries: List<DevicePolicyEntry> = listOf(
        DevicePolicyEntry(
            id = "wifi-aware-exynos-one-ndp",
            title = "Samsung Exynos (S.LSI): at most one Wi-Fi Aware data path",
            matcher = DeviceMatcher(socFamilies = setOf(SocFamily.EXYNOS)),
            effects = emptyList(),
            behaviour = "Would cap simultaneous Wi-Fi Aware data paths at " +
                "1 on matching phones. The runtime already reads " +
                "Characteristics and getAvailableAwareResources and " +
                "learns a lower cap from a local request error, so this " +
                "entry matters only if those over-report.",
            sources = listOf(
                PolicySource(
                    kind = PolicySourceKind.AOSP_SOURCE,
                    reference = "https://android.googlesource.com/platform/" +
                        "packages/modules/Wifi/+/refs/heads/main/service/" +
                        "java/com/android/server/wifi/aware/" +
                        "WifiAwareDataPathStateManager.java",
                    note = "one Network per NDI; the NDI and NDP " +
                        "counts come from the vendor HAL capabilities, " +
                        "so a vendor may ship 1",
                ),
            ),
            sourceStatus = PolicySourceStatus.PARTIAL,
            evidence = listOf("none"),
            confidence = PolicyConfidence.LOW,
            reviewed = REVIEWED,
            origin = "new (Wi-Fi carrier plan, package A4)",
            proposed = true,
            confidenceNote = "The value 1 for Exynos rests on a third-party " +
                "app's field notes, not on an official source or on " +
                "our phones; the Wi-Fi census " +
                "(DeviceWifiCapabilitiesTest) decides. Promote with the " +
                "census run id as evidence.",
            area = PolicyArea.WIFI,
            validation = PolicyValidation.EXPERIMENTAL,
            fallback = "free data paths come from the platform " +
                "and the learned cap",
        ),
    )
}
