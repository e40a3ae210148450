package com.example.bluetoothtest

/**
 * The Wi-Fi test arms of the debug launch, read from [DebugTunables]. Release builds keep every
 * tunable at its shipping default, so there these read as the defaults too.
 */
object WifiDebugArms {
    /** Whether the Aware data path channel hint is made mandatory rather than a hint. */
    fun requireChannel(): Boolean = DebugTunables.wifiAwareRequireChannel

    /** Whether the Aware band judgement refuses the 2.4 GHz fallback (strict mode). */
    fun bandStrict(): Boolean = DebugTunables.awareBandStrict

    /** [real] with the debug echoes set from the arms; the platform facts stay as read. */
    fun adjust(real: WifiFacts): WifiFacts = real.copy(
        debugAllow24Ghz = DebugTunables.wifiAllow24ghz,
        debugShareAttach = DebugTunables.wifiShareAttach,
        debugIcm = DebugTunables.wifiIcm,
        derivedPort = DebugTunables.wifiAwareDerivedPort,
        aware24GhzAlone = DebugTunables.aware24GhzAlone,
        awareGoodputGuardActs = DebugTunables.awareGoodputGuard,
    )
}
