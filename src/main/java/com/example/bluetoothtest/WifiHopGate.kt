package com.example.bluetoothtest

/**
 * Pure admission rules of the Wi-Fi hop: the BUILD tag checks, the peer
 * capability markers and the own tag a node advertises.
 */
internal object WifiHopGate {
    /**
     * Both tags must allow BWF1; either side alone is not enough.
     */
    fun bmh2TagsAllow(own: BuildTag?, peer: BuildTag?): Boolean =
        WifiWire.buildTagAllowsBwf1(own) && WifiWire.buildTagAllowsBwf1(peer)

    /** A peer is capable when either Wi-Fi marker is present. */
    fun peerCapable(session: SecureBluetoothSession): Boolean =
        session.wifiBuildTagGate || session.peerWifiMarker

    /**
     * BWF1 may be written only when the reader accepts Wi-Fi and the peer
     * is capable or has sent BWF1 itself.
     */
    fun mayWriteBwf1(session: SecureBluetoothSession, peerSentBwf1: Boolean): Boolean =
        session.reader.acceptWifi && (peerCapable(session) || peerSentBwf1)

    /**
     * Volatile so a replacement from another thread is seen by the next read. The default has
     * every switch off, so effectiveOwnTag returns the base tag unchanged.
     */
    @Volatile
    var switchSource: () -> WifiSwitches = { WifiSwitches(false, false, false) }

    @Volatile
    var debugBuild: Boolean = BuildConfig.DEBUG

    /** The own tag, passed through [effectiveOwnTag] only when [raiseTag] is set. */
    fun ownTagFor(base: BuildTag?, raiseTag: Boolean): BuildTag? =
        if (raiseTag) effectiveOwnTag(base) else base

    /**
     * The same as the two-argument form, but with every input of effectiveOwnTag passed in.
     */
    fun ownTagFor(
        base: BuildTag?,
        raiseTag: Boolean,
        realBuild: BuildTag?,
        debugBuild: Boolean,
        switches: WifiSwitches,
        firstRelease: Int,
        handlesBwf1: Boolean,
    ): BuildTag? =
        if (raiseTag) effectiveOwnTag(base, realBuild, debugBuild, switches, firstRelease, handlesBwf1) else base

    fun effectiveOwnTag(base: BuildTag?): BuildTag? = effectiveOwnTag(
        base = base,
        realBuild = LinkBuildTags.build,
        debugBuild = debugBuild,
        switches = runCatching { switchSource() }.getOrDefault(WifiSwitches(false, false, false)),
        firstRelease = 11,
        handlesBwf1 = true,
    )

    /**
     * Everything [effectiveOwnTag] reads, passed in. Nothing changes unless
     * the release handles BWF1 and a wanted switch is on (the carrier, or in
     * a DEBUG build any Wi-Fi switch). Only a DEBUG build raises the tag to
     * [firstRelease]; otherwise the real tag is authoritative.
     */
    fun effectiveOwnTag(
        base: BuildTag?,
        realBuild: BuildTag?,
        debugBuild: Boolean,
        switches: WifiSwitches,
        firstRelease: Int,
        handlesBwf1: Boolean,
    ): BuildTag? {
        if (!handlesBwf1) return base
        // A release build counts only the carrier switch; a DEBUG build counts any of the three.
        val wanted = if (debugBuild) {
            switches.carrier || switches.widerReach || switches.direct
        } else {
            switches.carrier
        }
        if (!wanted) return base
        // A supplied base tag wins over the real build tag.
        val own = base ?: realBuild
        // Outside DEBUG the tag is returned as found, even when it is null or below firstRelease.
        if (!debugBuild) return own
        return if (own != null && own.releaseNumber >= firstRelease) {
            own
        } else {
            // Keeps the existing release key. Example: release 9 with key true and firstRelease 11
            // gives BuildTag(11, true); no tag at all gives BuildTag(11, false).
            BuildTag(firstRelease, own?.releaseKey ?: false)
        }
    }
}
