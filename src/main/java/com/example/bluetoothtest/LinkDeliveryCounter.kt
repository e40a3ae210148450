package com.example.bluetoothtest

/**
 * The receive direction's delivery accounting. The monotonic arrival time is
 * read at the moment the bytes are added, not when a snapshot is taken.
 *
 * [nanoTime] is injectable so the clock can be supplied from outside.
 */
class LinkDeliveryCounter(private val nanoTime: () -> Long = System::nanoTime) {
    private val startNs = nanoTime()
    private var receivedBytes = 0L
    private var lastArrivalMs = 0L

    @Synchronized
    fun add(bytes: Int) {
        // Zero or negative counts are ignored and leave lastArrivalMs unchanged.
        if (bytes <= 0) return
        receivedBytes += bytes.toLong()
        // Integer division truncates: 2_500_000 ns after start gives 2 ms.
        lastArrivalMs = (nanoTime() - startNs) / 1_000_000L
    }

    @Synchronized
    fun snapshot(): LinkDelivery = LinkDelivery(receivedBytes, lastArrivalMs)
}
