/*
 * Decides whether the peer at the other end of a stream link is accepted as the endpoint it claims
 * to be, and turns that decision into require() failures for callers. check() and
 * requireGroupAllowed() both rely on relayExempt(), so the debug relay exemption follows a single
 * rule. The two require methods log any outcome other than bound in debug builds, then throw
 * IllegalArgumentException with the caller's message.
 */
package com.example.bluetoothtest

import android.util.Log

/**
 * Checks that the peer on a stream link is the endpoint it claims to be. In debug
 * builds a non-rotating link whose peer accepts children may be exempted as a relay.
 */
object StreamHopPeerBinding {
    enum class Result { BOUND, RELAY_EXEMPT, MISMATCH, GROUP_REFUSED }

    /**
     * Release builds never exempt a link: BuildConfig.DEBUG is checked here as well as in the
     * default argument, so passing debugRelay = true has no effect there.
     */
    fun relayExempt(
        linkPeerMaxChildren: Int,
        rotating: Boolean,
        debugRelay: Boolean = BuildConfig.DEBUG && DebugTunables.streamRelayPassthrough,
    ): Boolean = debugRelay && BuildConfig.DEBUG && !rotating && (linkPeerMaxChildren > 0)

    fun check(
        link: NodeId,
        endpoint: NodeId,
        linkPeerMaxChildren: Int,
        rotating: Boolean,
        debugRelay: Boolean = BuildConfig.DEBUG && DebugTunables.streamRelayPassthrough,
    ): Result = when {
        // An exact endpoint match is tested before the exemption, so a bound link reports BOUND
        // even when it would also qualify as a relay.
        endpoint == link -> Result.BOUND
        relayExempt(linkPeerMaxChildren, rotating, debugRelay) -> Result.RELAY_EXEMPT
        else -> Result.MISMATCH
    }

    fun requireGroupAllowed(
        role: String,
        rotating: Boolean,
        linkPeerMaxChildren: Int,
        message: String,
        debugRelay: Boolean = BuildConfig.DEBUG && DebugTunables.streamRelayPassthrough,
        log: (String) -> Unit = { logLine(it) },
    ) {
        // A peer that takes at most one child is not treated as a group hop, so nothing is checked
        // or logged. Above one child, the relay exemption is the only way through.
        if (linkPeerMaxChildren <= 1) return
        val allowed = relayExempt(linkPeerMaxChildren, rotating, debugRelay)
        if (BuildConfig.DEBUG) {
            log(
                "BENCHMARK stream_peer_binding: result=${if (allowed) "relay_exempt" else "group_refused"} | " +
                    "role=$role | version=${if (rotating) 5 else 2} | hop=group",
            )
        }
        require(allowed, lazyMessage = { message })
    }

    fun requireBound(
        role: String,
        rotating: Boolean,
        link: NodeId,
        endpoint: NodeId,
        linkPeerMaxChildren: Int,
        message: String,
        debugRelay: Boolean = BuildConfig.DEBUG && DebugTunables.streamRelayPassthrough,
        log: (String) -> Unit = { logLine(it) },
    ) {
        val result = check(link, endpoint, linkPeerMaxChildren, rotating, debugRelay)
        if (BuildConfig.DEBUG && result != Result.BOUND) {
            log(
                "BENCHMARK stream_peer_binding: " +
                    "result=${result.name.lowercase()} | role=$role | " +
                    "version=${if (rotating) 5 else 2}",
            )
        }
        // RELAY_EXEMPT passes as well as BOUND; only MISMATCH throws.
        require(result != Result.MISMATCH, lazyMessage = { message })
    }

    // The offer carries only the first six bytes of the link's NodeId.
    fun linkMatchesOffer(link: NodeId, offerPrefix: ByteArray, exempt: Boolean): Boolean {
        if (exempt) return true
        // copyOf pads a shorter id with zero bytes, and contentEquals needs equal lengths, so a
        // prefix of any size other than six never matches.
        val direct = link.toByteArray().copyOf(6)
        return direct.contentEquals(offerPrefix)
    }

    private fun logLine(line: String) {
        Log.i("BluetoothVideo", line)
    }
}
