package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import java.util.concurrent.BlockingQueue

private const val FALLBACK_DRAIN_BYTES_PER_SECOND = 40_000L // drain rate used while none is measured
private const val LARGE_FRAME_FACTOR = 4 // a frame above this multiple of the typical size is large
private const val MAX_LARGE_FRAME_GRACE_NS = 3L * 1_000_000_000L // upper bound of the extra grace

/**
 * Removes and returns the first queued item matching [isPriority]; if there is none, or it
 * could not be removed, blocks for the head of the queue instead.
 */
@Throws(InterruptedException::class)
internal fun <T> takeNextPrioritizing(queue: BlockingQueue<T>, isPriority: (T) -> Boolean): T {
    val candidate = queue.firstOrNull(isPriority)
    // If another consumer removed the candidate after the scan, remove returns false and this
    // blocks on take instead.
    return if (candidate != null && queue.remove(candidate)) candidate else queue.take()
}

// A missing major class is permissive; otherwise only phone, computer and
// uncategorized devices are considered able to host the app.
internal fun classicMajorClassCanHostApp(majorDeviceClass: Int?): Boolean {
    val major = majorDeviceClass ?: return true
    return major in setOf(
        BluetoothClass.Device.Major.PHONE,
        BluetoothClass.Device.Major.COMPUTER,
        BluetoothClass.Device.Major.UNCATEGORIZED
    )
}

/**
 * An exception while reading the class becomes null, which counts as able to host.
 */
@SuppressLint("MissingPermission")
internal fun classicCandidateCanHostApp(device: BluetoothDevice): Boolean = classicMajorClassCanHostApp(
    runCatching { device.bluetoothClass?.majorDeviceClass }.getOrNull()
)

/**
 * Extra grace for a large or key frame: 1.5x the time to drain the frame plus the queued bytes
 * at the measured rate (or a conservative fallback rate), capped at [MAX_LARGE_FRAME_GRACE_NS].
 * A normal frame gets no extra grace (null).
 */
internal fun largeFrameDrainGraceNs(
    sizeBytes: Long,
    typicalBytes: Long,
    keyFrame: Boolean,
    queuedBytes: Long,
    measuredBytesPerSecond: Long
): Long? {
    // While the typical size is zero, only a key frame counts as large.
    val large = keyFrame || (typicalBytes > 0 && sizeBytes > LARGE_FRAME_FACTOR * typicalBytes)
    if (!large) return null
    val rate = if (measuredBytesPerSecond > 0) measuredBytesPerSecond else FALLBACK_DRAIN_BYTES_PER_SECOND
    // Example: 100,000 frame plus 20,000 queued bytes at the 40,000 B/s fallback is 3 s; times 1.5
    // is 4.5 s, capped to 3 s.
    val ns = (sizeBytes + queuedBytes) * 1_000_000_000L / rate
    return (ns * 3 / 2).coerceAtMost(MAX_LARGE_FRAME_GRACE_NS)
}
