/*
 * Builds the capabilities this device advertises. It reads facts from the environment and asks the
 * environment for a decision. It then switches bearers off for a missing key, probe mode or a
 * forced carrier, logs the inputs and converts the result with WifiRoles.
 */
package com.example.bluetoothtest

object WifiLocalCaps {

    /**
     * otherBluetoothMedia is only called when aware24GhzAlone is set; otherwise the observed facts
     * are used unchanged.
     */
    fun build(
        env: WifiEnv,
        keyAvailable: Boolean = true,
        otherBluetoothMedia: () -> Boolean = { true },
    ): Bwf.Caps {
        val observed = env.facts()
        val facts = if (observed.aware24GhzAlone) {
            observed.copy(otherBluetoothMedia = otherBluetoothMedia())
        } else {
            observed
        }
        val decision = env.decide(facts)
        val carrier = DebugTunables.wifiForceCarrier

        // localOnly turns off both aware and direct.
        val localOnly = !keyAvailable || DebugTunables.wifiProbe || carrier == "bluetooth"

        // Forcing carrier "direct" turns aware off, and forcing "aware" turns direct off.
        val aware = !localOnly && decision.aware && carrier != "direct"
        val direct = !localOnly && carrier != "aware" && env.supportsBearer(WifiBearer.DIRECT)
        // The sub-flags survive only when their bearer stays enabled; reason is kept from the
        // decision.
        val d = decision.copy(
            aware = aware,
            awareIcm = aware && decision.awareIcm,
            directGo = direct && decision.directGo,
            directClient = direct && decision.directClient,
        )
        // The log shows decision.aware from before the overrides, so it can differ from d.aware.
        WifiLog.caps(
            "dir" to "local",
            "aware" to decision.aware,
            "reason" to d.reason?.name,
            "api" to facts.api,
            "staMhz" to facts.staFrequencyMhz,
            "freeNdp" to facts.freeNdp,
            "otherClient" to facts.otherAwareClientAttached,
            "paused" to (facts.localFaultPauseUntilMs > facts.nowMs),
            "keyAvailable" to keyAvailable,
            "alone24" to facts.aware24GhzAlone,
            "otherBtMedia" to if (facts.aware24GhzAlone) facts.otherBluetoothMedia else "unread",
        ).also { env.log(it) }
        // facts.freeNdp is passed as both of the last two arguments.
        return WifiRoles.capsFor(d, facts.freeNdp, facts.freeNdp)
    }

}
