/*
 * Decides whether a relay setup request is admitted (null) or which failure to return; branches
 * are tried in order, so the first match wins.
 */
package com.example.bluetoothtest

object RelaySetupAdmission {
    fun refusal(inputs: RelaySetupInputs): RelaySetupFailure? =
        when {
            !inputs.featureOn || !inputs.helperAllowed || inputs.paused -> RelaySetupFailure.REFUSED
            inputs.busy -> RelaySetupFailure.BUSY
            inputs.rateLimited -> RelaySetupFailure.REFUSED
            inputs.targetIsSelf -> RelaySetupFailure.NO_ROUTE
            inputs.parentIsSelf || inputs.parentIsTarget -> RelaySetupFailure.LOOP
            // A budget of 0, or above maxRelays (such as 3 with maxRelays 2), is refused.
            inputs.budget !in 1..inputs.maxRelays -> RelaySetupFailure.REFUSED
            !inputs.routeAvailable -> RelaySetupFailure.NO_ROUTE
            else -> null
        }
}
