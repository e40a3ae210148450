package com.example.bluetoothtest

import android.bluetooth.le.AdvertiseData
import android.os.Build

/**
 * Prices what an [AdvertiseData] *actually costs on the air*.
 *
 * Kept separate from the arithmetic in [AdvertisingPayload] so the pure budget
 * can be unit-tested without a Bluetooth stack.
 *
 * It reads every field from the [AdvertiseData] object the builder produced rather
 * than re-deriving the size from the parts it believes it assembled.
 */
object AdvertisingPayloadMeter {

    /**
     * A null payload, such as an absent scan response, costs 0 bytes.
     */
    fun measure(data: AdvertiseData?): Int {
        if (data == null) return 0
        var total = 0

        // Service UUIDs are grouped by their width; UUIDs of the same width
        // share one field. Solicitation UUIDs (API 29+) are grouped the same way, in fields of
        // their own.
        val solicited = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) data.serviceSolicitationUuids else null
        for (uuids in listOfNotNull(data.serviceUuids, solicited)) {
            // The array has 17 slots so that width 16 is a valid index; the other slots stay
            // unused.
            val perWidth = IntArray(17) // indexed by byte width: 2, 4 or 16
            for (parcelUuid in uuids) {
                perWidth[AdvertisingPayload.uuidBytes(parcelUuid.uuid)]++
            }
            for (width in intArrayOf(2, 4, 16)) {
                if (perWidth[width] > 0) {
                    total += AdvertisingPayload.field(perWidth[width] * width)
                }
            }
        }

        // Each Service Data entry is its own field: the UUID at its width plus the data.
        val serviceData = data.serviceData
        if (serviceData != null) {
            for ((uuid, value) in serviceData) {
                // For example, a 16-bit UUID with 4 data bytes costs 2 + 2 + 4 = 8 bytes.
                total += AdvertisingPayload.field(AdvertisingPayload.uuidBytes(uuid.uuid) + value.size)
            }
        }

        // The container already stores the identifier separately from the data.
        val manufacturer = data.manufacturerSpecificData
        // valueAt holds the data without the company id, and manufacturer() adds those 2 bytes
        // back.
        for (i in 0 until manufacturer.size()) {
            total += AdvertisingPayload.manufacturer(manufacturer.valueAt(i).size)
        }

        // Tx power is a 1-byte field, so it costs 3 bytes.
        if (data.includeTxPowerLevel) total += AdvertisingPayload.field(1)

        return total
    }
}
