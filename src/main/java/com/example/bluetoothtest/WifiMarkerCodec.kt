package com.example.bluetoothtest

/**
 * The [CarrierMarkerCodec] that maps the controller's ticket-less [CarrierCutover.Wire]
 * markers to and from the [Bwf.Switch] / [Bwf.Resume] records, resolving tickets
 * through [tickets].
 *
 * Encoding a Switch/Resume whose carrier has no ticket throws. Decoding a frame that
 * is not a hop-state record or fails to decode yields null; an unknown ticket maps to
 * carrier -1.
 */
class WifiMarkerCodec(private val tickets: CarrierTickets) : CarrierMarkerCodec {

    /**
     * Any Wire other than Switch or Resume throws instead of encoding.
     */
    override fun encode(wire: CarrierCutover.Wire): ByteArray = when (wire) {
        is CarrierCutover.Wire.Switch -> {
            val ticket = tickets.ticketOf(wire.carrier)
                ?: error("no ticket for carrier ${wire.carrier}")
            Bwf.Switch(wire.gen, ticket, wire.boundary, 0L).encode()
        }
        is CarrierCutover.Wire.Resume -> {
            val ticket = tickets.ticketOf(wire.carrier)
                ?: error("no ticket for carrier ${wire.carrier}")
            Bwf.Resume(wire.gen, ticket, wire.next, 0L).encode()
        }
        else -> error("not a marker")
    }

    override fun decode(payload: ByteArray): CarrierCutover.Wire? {
        // At least the 4 magic bytes plus a type byte are needed. Shorter payloads and other magic
        // return null without decoding.
        if (payload.size < 5 || !payload.copyOfRange(0, 4).contentEquals(WifiWire.MAGIC_BWF1)) return null
        val type = payload[4].toInt() and 0xFF
        // Only types 8 and 9 reach decodeBwf1. Other BWF1 records are left for other handlers.
        if (type != 8 && type != 9) return null // not a hop-state record; not ours to touch
        // A malformed frame throws here and is dropped.
        val state = try {
            WifiWire.decodeBwf1(payload)
        } catch (e: WifiWireException) {
            return null
        }
        return when (state) {
            is Bwf.Switch -> CarrierCutover.Wire.Switch(
                state.gen, state.e2eBoundary,
                carrierOf(state.ticket),
            )
            is Bwf.Resume -> CarrierCutover.Wire.Resume(
                state.gen, state.e2eNext,
                carrierOf(state.ticket),
            )
            else -> null
        }
    }

    /// An unknown ticket maps to carrier -1 and is logged by name.
    private fun carrierOf(ticket: ByteArray): Int =
        tickets.idOf(ticket)
            ?: run {
                // The line carries only the event name, never the ticket bytes.
                WifiLog.emit(WifiLog.upgrade("marker_unknown_ticket"))
                -1
            }
}
