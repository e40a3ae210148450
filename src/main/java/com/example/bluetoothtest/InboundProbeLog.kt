package com.example.bluetoothtest

/** The inbound probe's BENCHMARK lines, one "inbound_probe:" line an event. */
internal object InboundProbeLog {
    /** The settings a probe run starts with. */
    fun config(config: InboundProbeConfig): String =
        "inbound_probe: role=${config.role.label} | event=config | dials=${config.dials} | " +
            "holdMs=${config.holdMs} | gapMs=${config.gapMs} | kbps=${config.kbps}"

    /** A server event; [address] is the client's, null for the server itself. */
    fun server(event: String, address: String?, clients: Int, ms: Long, detail: String): String =
        "inbound_probe: role=server | event=$event | peer=${address ?: "-"} | clients=$clients | ms=$ms | $detail"

    /** A dialer event; [dial] counts from 1, 0 outside a dial (scan, summary). */
    fun dial(event: String, dial: Int, address: String?, ms: Long, detail: String): String =
        "inbound_probe: role=dial | event=$event | dial=$dial | peer=${address ?: "-"} | ms=$ms | $detail"
}
