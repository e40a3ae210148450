package com.example.bluetoothtest

/**
 * What the service should do next, derived from the current inputs.
 */
data class ReachabilityPlan(
    val role: AdvertisingRole,
    val endpoint: Boolean,
    val discoveryScan: Boolean,
    val reachable: Boolean,
    val reason: String
) {
    /** One-line summary of the plan for logging. */
    fun logLine(): String =
        "role=${role.name} | endpoint=$endpoint | scan=$discoveryScan | " +
            "reachable=$reachable | reason=$reason"
}
