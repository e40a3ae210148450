/*
 * A Robolectric shadow of the system's BLE advertiser that plays "the air" in tests. Both
 * startAdvertisingSet overloads route into air, which reports the set started straight away and
 * rebuilds the set's advertised data plus scan response into one ScanRecord. Each record is added
 * to the shared aired list, where a test reads it back as a nearby scanner would. Only the flags,
 * service UUIDs and manufacturer data reach the record.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothGattServer
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.PeriodicAdvertisingParameters
import android.bluetooth.le.ScanRecord
import android.os.Handler
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser

/**
 * The air on this machine: the stack starts every advertising set at once, and what each set
 * carries is kept, as the scan record a phone nearby would receive ([aired]).
 */
@Implements(BluetoothLeAdvertiser::class)
class AirAdvertiserShadow : ShadowBluetoothLeAdvertiser() {
    /**
     * The public overload; parameters and periodic data are ignored, only the two payloads reach
     * the record.
     */
    @Implementation
    override fun startAdvertisingSet(
        parameters: AdvertisingSetParameters,
        advertiseData: AdvertiseData?,
        scanResponse: AdvertiseData?,
        periodicParameters: PeriodicAdvertisingParameters?,
        periodicData: AdvertiseData?,
        callback: AdvertisingSetCallback,
    ) = air(advertiseData, scanResponse, callback)

    /**
     * The longer overload, which takes a duration, event limit, GATT server and handler. It is
     * shadowed too, so a call through either path is captured the same way.
     */
    @Implementation
    protected fun startAdvertisingSet(
        parameters: AdvertisingSetParameters,
        advertiseData: AdvertiseData?,
        scanResponse: AdvertiseData?,
        periodicParameters: PeriodicAdvertisingParameters?,
        periodicData: AdvertiseData?,
        duration: Int,
        maxExtendedAdvertisingEvents: Int,
        gattServer: BluetoothGattServer?,
        callback: AdvertisingSetCallback,
        handler: Handler?,
    ) = air(advertiseData, scanResponse, callback)

    private fun air(data: AdvertiseData?, scanResponse: AdvertiseData?, callback: AdvertisingSetCallback) {
        aired += record(listOfNotNull(data, scanResponse))
        // Success is reported at once with a null set and a tx power of 0. A caller therefore
        // never waits, and cannot use the set handle.
        callback.onAdvertisingSetStarted(null, 0, AdvertisingSetCallback.ADVERTISE_SUCCESS)
    }

    companion object {
        /**
         * Shared by every shadow instance and thread; copy-on-write lets a test read it while
         * advertising goes on.
         */
        val aired = CopyOnWriteArrayList<ScanRecord>()

        /** Flags, then each part's service UUIDs and manufacturer data, as one scan record. */
        private fun record(parts: List<AdvertiseData>): ScanRecord {
            // A flags structure: its length byte 2 counts the AD type 1 and one flags byte.
            var bytes = byteArrayOf(2, 1, 6)
            for (part in parts) {
                // Length 17 is the type byte plus 16 UUID bytes; AD type 7 lists 128-bit UUIDs in
                // little-endian order, least significant half first.
                part.serviceUuids.forEach { uuid ->
                    bytes += byteArrayOf(17, 7) + ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(uuid.uuid.leastSignificantBits).putLong(uuid.uuid.mostSignificantBits).array()
                }
                val data = part.manufacturerSpecificData
                for (i in 0 until data.size()) {
                    val id = data.keyAt(i)
                    // Length is the payload plus three, for type 0xFF and the two company-id
                    // bytes, low byte first. For id 0x1234 with 4 bytes this gives 7, 0xFF, 0x34,
                    // 0x12, then the 4 bytes.
                    bytes += byteArrayOf((data.valueAt(i).size + 3).toByte(), 0xFF.toByte(), id.toByte(), (id shr 8).toByte()) + data.valueAt(i)
                }
            }
            return ScanRecord.parseFromBytes(bytes)
        }
    }
}
