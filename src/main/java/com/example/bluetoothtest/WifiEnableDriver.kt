package com.example.bluetoothtest

/**
 * Drives the "turn it on" flow around a [WifiEnableFlow] decision: location guidance,
 * platform permission requests and the optional Wi-Fi Direct confirmation.
 *
 * The two `show…` callbacks are mutually exclusive: location being off gets its own guide and
 * is never folded into the permission-denied path.
 */
class WifiEnableDriver(
    private val flow: WifiEnableFlow,
    private val sdkInt: Int,
    /** Platform permission request; calls back when the request has been answered. */
    private val askPermissions: (permissions: List<String>, onDone: () -> Unit) -> Unit,
    /** Location is turned off — show the location guide and stop. */
    private val showLocationOff: () -> Unit,
    /** The user refused a permission; the flag tells whether only approximate location was granted. */
    private val showDenied: (whenDeniedWasApproximate: Boolean) -> Unit,
    /**
     * Wi-Fi Direct only: asks the user to confirm before [proceed] runs. Null means no
     * confirmation is offered.
     */
    private val confirmDirect: ((() -> Unit) -> Unit)? = null,
) {
    /**
     * @return false = not handled (unknown id, or nothing to ask and nothing to confirm);
     *         true = the flow was started here.
     */
    fun confirm(featureId: String, proceed: () -> Unit): Boolean {
        // An unknown id returns false before any callback runs.
        if (featureId !in WifiFeatures.IDS) return false
        // Only Wi-Fi Direct is confirmed, and only when a confirmer was supplied.
        val needsConfirmation = featureId == "wifi_direct" && confirmDirect != null
        fun runConsent() {
            if (needsConfirmation) {
                // Non-null here because needsConfirmation checked it; proceed runs only if the
                // confirmer calls it.
                confirmDirect?.invoke(proceed)
            } else {
                proceed()
            }
        }

        // Location off is not a permission denial: a distinct guide, and no permission request.
        if (flow.locationBlocks(featureId)) {
            showLocationOff()
            return true
        }
        // The location check runs first, so location off never leads to a permission request.
        if (flow.missing(featureId).isEmpty()) {
            // Nothing to ask; only a pending confirmation keeps this in the flow.
            if (!needsConfirmation) return false
            runConsent()
            return true
        }

        // The platform may answer without granting everything, so the callback re-reads the live
        // state rather than trusting the answer.
        askPermissions(WifiPermissionPlan.permissions(featureId, sdkInt)) {
            when {
                // Re-read the live state after the request has been answered.
                flow.missing(featureId).isNotEmpty() ->
                    showDenied(flow.onlyApproximate(featureId))
                // Permissions are complete but location is off, for example if it was turned off
                // meanwhile, so the location guide is shown instead of a denial.
                flow.locationBlocks(featureId) -> showLocationOff()
                else -> runConsent()
            }
        }
        // The request is in flight; its callback decides what happens next.
        return true
    }
}
