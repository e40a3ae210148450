package com.example.bluetoothtest

import java.io.Closeable

/**
 * Reports one active send's load to `NodeLinkLoad`. A load handle is held only
 * while the send is started, not closed, and its carrier is not Wi-Fi.
 */
internal class HopSendLoad(private val open: () -> NodeLinkLoad.Handle) : Closeable {
    /**
     * Tracked even before start, so start() opens no handle when the carrier has already resolved
     * to Wi-Fi.
     */
    private var onWifi = false
    private var handle: NodeLinkLoad.Handle? = null
    private var started = false
    private var closed = false

    /** Call once, when the push starts. */
    @Synchronized fun start() {
        // A repeated start, or a start after close, is ignored, so start opens at most one handle.
        if (closed || started) return
        started = true
        if (!onWifi) handle = open()
    }

    /**
     * Follow the carrier the send path just resolved: a Wi-Fi carrier releases
     * the load handle, any other carrier opens one if none is held.
     */
    @Synchronized fun onSendCarrier(kind: CarrierKind) {
        onWifi = kind.isWifi
        if (!started || closed) return
        val h = handle
        // Opens only when no handle is held, so repeated non-Wi-Fi carriers never stack handles.
        if (onWifi) { h?.close(); handle = null } else if (h == null) handle = open()
    }

    /**
     * Load reports made while no handle is held (before start, on Wi-Fi, after close) are dropped.
     */
    @Synchronized fun add(bytes: Int) {
        handle?.add(bytes)
    }

    @Synchronized fun saturated() {
        handle?.saturated()
    }

    @Synchronized fun withdrawnForCongestion() {
        handle?.withdrawnForCongestion()
    }

    @Synchronized fun withdrawnForLocalCapacity() {
        handle?.withdrawnForLocalCapacity()
    }

    /**
     * closed is set first so that a later start or carrier change cannot reopen a handle.
     */
    @Synchronized override fun close() {
        closed = true
        handle?.close()
        handle = null
    }
}
