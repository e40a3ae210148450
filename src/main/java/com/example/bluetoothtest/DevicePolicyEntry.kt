package com.example.bluetoothtest

data class DevicePolicyEntry(
    val id: String,
    val title: String,
    val matcher: DeviceMatcher,
    val effects: List<DevicePolicyEffect>,
    val behaviour: String,
    val sources: List<PolicySource>,
    val sourceStatus: PolicySourceStatus,
    val evidence: List<String>,
    val confidence: PolicyConfidence,
    val reviewed: String,
    val origin: String,
    val component: CodecComponentMatcher? = null,
    val proposed: Boolean = false,
    val legacySwitches: List<String> = emptyList(),
    val confidenceNote: String = "",
    val area: PolicyArea = PolicyArea.BLUETOOTH_TRANSPORT,
    val validation: PolicyValidation = PolicyValidation.EXPERIMENTAL,
    /** Fallback posture for this entry. */
    val fallback: String = "",
    /** Id of the entry that supersedes this one, if any. */
    val supersededBy: String? = null,
    /** Policy arm this entry belongs to, if any. */
    val arm: PolicyArm? = null,
) {
    /** Per-entry off-switch spelling. */
    val offSwitch: String get() = "test_device_policy_off=$id"

    /** Human-readable description of the matcher and the optional component selector. */
    fun matcherDescription(): String =
        listOfNotNull(matcher.describe(), component?.describe()).joinToString("; ")
}
