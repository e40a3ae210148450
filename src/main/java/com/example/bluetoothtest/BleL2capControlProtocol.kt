/*
 * Holds the identifiers of the GATT service that publishes an L2CAP PSM, and converts a PSM to and
 * from its two-byte big-endian form.
 */
package com.example.bluetoothtest

import java.util.UUID

object BleL2capControlProtocol {
    val SERVICE_UUID: UUID = UUID.fromString("c8d5a101-9f88-4f65-a03d-7f5a2fb921fa")
    val PSM_CHARACTERISTIC_UUID: UUID = UUID.fromString("c8d5a102-9f88-4f65-a03d-7f5a2fb921fa")
    const val MESH_MANUFACTURER_ID = 0xffff

    fun encodePsm(psm: Int): ByteArray {
        require(psm in 1..0xffff) { "Invalid L2CAP PSM $psm" }
        return byteArrayOf((psm ushr 8).toByte(), psm.toByte())
    }

    fun decodePsm(bytes: ByteArray): Int {
        require(bytes.size == 2) { "Invalid L2CAP PSM response" }
        // High byte first, each byte masked to unsigned, so bytes 0x00 and 0x81 give 129.
        val psm = ((bytes[0].toInt() and 0xff) shl 8) or (bytes[1].toInt() and 0xff)
        require(psm != 0) { "Invalid L2CAP PSM 0" }
        return psm
    }
}
