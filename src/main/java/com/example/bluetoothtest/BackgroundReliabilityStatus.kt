package com.example.bluetoothtest

/**
 * Background-reliability state: the [snapshot] it was read from and the
 * [issues] found in it.
 */
data class BackgroundReliabilityStatus(
    val snapshot: BackgroundSnapshot,
    val issues: List<ReliabilityIssue>,
) {
    val needsAction: Boolean get() = issues.any { it.severity == ReliabilitySeverity.ACTION_NEEDED }
    /**
     * Anything above INFO counts, so ACTION_NEEDED issues are warnings too.
     */
    val hasWarnings: Boolean get() = issues.any { it.severity != ReliabilitySeverity.INFO }
}
