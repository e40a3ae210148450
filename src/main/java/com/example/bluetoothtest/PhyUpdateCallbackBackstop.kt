package com.example.bluetoothtest

/** PHY isteğinden sonra onPhyUpdate callback'i gelmeyebileceği için
 *  [plan]'a göre readPhy yoklaması yapan cihaz politikası etkisi. */
data class PhyUpdateCallbackBackstop(val plan: PhyWaitPlan) : DevicePolicyEffect {
    /**
     * With NORDIC this reads: poll readPhy from 1000 ms every 500 ms until 1000 ms.
     */
    override fun describe() =
        "poll readPhy from ${plan.firstPollMs} ms every ${plan.pollIntervalMs} ms " +
            "until ${plan.deadlineMs} ms after a PHY request"
}
