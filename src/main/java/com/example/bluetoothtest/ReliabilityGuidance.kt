package com.example.bluetoothtest

/**
 * Guide the user to fix a reliability issue the app cannot fix itself. [topic] names which
 * problem to guide for, not the wording.
 */
data class ReliabilityGuidance(val topic: GuidanceTopic) : DevicePolicyEffect {
    /**
     * An enum name like FOO_BAR reads here as "foo bar".
     */
    override fun describe(): String = "reliability guidance: " + topic.name.lowercase().replace('_', ' ')
}
