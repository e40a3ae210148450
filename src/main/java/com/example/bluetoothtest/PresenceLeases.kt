package com.example.bluetoothtest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object PresenceLeases {
    /**
     * 96 epochs of 900 seconds fill 86400 seconds. dayOf divides using
     * RotatingDiscoveryIds.epochSeconds, not this constant.
     */
    const val EPOCHS_PER_DAY = 96L

    /** Consecutive days of keys carried by one delivery. */
    const val DAYS_PER_DELIVERY = 28

    /** Domain separator for lease keys, NUL-terminated. */
    val LEASE_DOMAIN = "BluetoothVideoMesh/Discovery/Lease/2".toByteArray(Charsets.US_ASCII) +
        byteArrayOf(0)

    /** The day index an epoch falls in. */
    fun dayOf(epoch: Long): Long =
        Math.floorDiv(
            RotatingDiscoveryIds.epochSeconds * epoch,
            86400L,
        )

    /** The per-day lease key derived from [presenceKey]. */
    fun legacyLeaseKey(presenceKey: ByteArray, day: Long): ByteArray {
        require(presenceKey.size == 32)
        // The day must fit in the four bytes written by u32.
        require(day in 0..0xffff_ffffL)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(presenceKey, "HmacSHA256"))
        mac.update(LEASE_DOMAIN)
        // The MAC input is the domain with its NUL byte, then the day as four bytes. Changing
        // either changes every key.
        mac.update(RotatingDiscoveryIds.u32(day))
        return mac.doFinal()
    }

    /**
     * A full delivery for [epoch], or null when any day in the window is
     * missing.
     */
    fun delivery(
        dayKeys: Map<Long, ByteArray>,
        generation: Long,
        epoch: Long,
    ): DiscoveryExchange.PresenceLease? {
        val start = dayOf(epoch)
        // The return inside map makes delivery return null at the first missing day. The window
        // covers days start through start + 27.
        val days = (0 until DAYS_PER_DELIVERY).map { offset -> dayKeys[start + offset] ?: return null }
        return DiscoveryExchange.PresenceLease(generation, epoch, start, days)
    }
}
