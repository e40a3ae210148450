/*
 * Holds one relay queue item's sheddable flag and its enqueue time in nanoseconds, which
 * AudioLiveQueuePolicy reads.
 */
package com.example.bluetoothtest

class AudioLiveQueued(val sheddable: Boolean, val queuedAtNs: Long)
