package com.example.bluetoothtest

/** A reachable prefix and the hop it would be forwarded through. */
class ReachRoute<P : Any>(
    val target: ByteArray,
    val nextHop: ByteArray?,
    val relays: Int,
    val ageMs: Long,
    val hop: OfferSighting<P>
)
