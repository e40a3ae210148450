package com.example.bluetoothtest

import android.util.Log

/**
 * Seeds a link's [LinkPacer] for the carrier the link now rides: the measured rate of that
 * carrier on this transport, else the transport's prior on Bluetooth; an unmeasured Wi-Fi
 * carrier is left practically unpaced, since its rate is far above any stream's.
 */
object LinkPacerSeed {
    /** Returns the seed applied, or null when seeding is off. */
    fun seed(pacer: LinkPacer, transport: BluetoothTransportOption, label: String, kind: CarrierKind): Int? {
        if (!DebugTunables.linkPacerSeed) return null
        val kbps = LinkCapacity.measuredLinkKbps(transport, kind)
            ?: if (kind.isWifi) LinkPacer.MAX_KBPS else LinkCapacity.priorKbps(transport).toInt()
        pacer.seed(kbps)
        Log.i(
            "BluetoothVideo",
            "BENCHMARK pacer_seed: peer=$label | transport=${transport.name} | carrier=${kind.name} | kbps=${pacer.seedKbps}",
        )
        return pacer.seedKbps
    }
}
