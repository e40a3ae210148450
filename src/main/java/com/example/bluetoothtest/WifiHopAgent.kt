package com.example.bluetoothtest

/** The hop key when the link peer is a relay, otherwise the endpoint key. */
fun wifiKeyFor(linkPeerIsRelay: Boolean, endpointKey: ByteArray?, hopKey: ByteArray?): ByteArray? =
    if (linkPeerIsRelay) hopKey else endpointKey

/** The link peer counts as a relay unless both peers are known and equal. */
fun linkPeerIsRelay(linkPeer: NodeId?, endpointPeer: NodeId?): Boolean =
    linkPeer == null || endpointPeer == null || linkPeer != endpointPeer

/** Kilobits per second for [bytes] over [windowMs]; a window under 1 ms counts as 1 ms. */
fun kbpsFor(bytes: Long, windowMs: Long): Long = 8L * bytes / maxOf(1L, windowMs)
