package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.os.ParcelUuid
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Advertises a [DiscoveryAnnouncement] over BLE so scanners find this phone: the service UUID in
 * the advert and the encoded announcement as manufacturer data in the scan response, the same
 * layout the GATT video server uses. A Classic (RFCOMM) listener is found this way; the CoC
 * control server advertises [connectable] so its GATT service can be read.
 */
class BleDiscoveryAdvertiser(
    private val adapter: BluetoothAdapter,
    private val announcement: DiscoveryAnnouncement,
    private val onStatus: (String) -> Unit,
    private val connectable: Boolean = false,
) : Closeable {
    private val closed = AtomicBoolean(false)
    private val started = CountDownLatch(1)
    @Volatile private var failure: Int? = null
    @Volatile private var advertising = false

    private val callback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            advertising = true
            started.countDown()
        }

        override fun onStartFailure(errorCode: Int) {
            failure = errorCode
            started.countDown()
        }
    }

    /** Starts advertising and waits up to [START_TIMEOUT_MS] for the stack's answer. */
    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    fun start() {
        if (closed.get()) throw IOException("Discovery advertiser is closed")
        val advertiser = adapter.bluetoothLeAdvertiser ?: throw IOException("BLE advertising is unavailable")
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(connectable)
            .setTimeout(0)
            .build()
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(BleL2capControlProtocol.SERVICE_UUID))
            .build()
        val response = AdvertiseData.Builder()
            .addManufacturerData(BleL2capControlProtocol.MESH_MANUFACTURER_ID, DiscoveryAnnouncementCodec.encode(announcement))
            .build()
        advertiser.startAdvertising(settings, data, response, callback)
        if (!started.await(START_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            close()
            throw IOException("Timed out starting BLE discovery advertising")
        }
        failure?.let { throw IOException("BLE discovery advertising failed (code $it)") }
        onStatus("Advertising for nearby phones")
    }

    /** Stops advertising; later calls do nothing. */
    @SuppressLint("MissingPermission")
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertising(callback) }
        advertising = false
    }

    private companion object {
        const val START_TIMEOUT_MS = 8_000L
    }
}
