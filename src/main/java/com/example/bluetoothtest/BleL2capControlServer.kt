package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The listening side of an L2CAP CoC link: a GATT control service whose PSM characteristic tells
 * a connecting phone which dynamic PSM the CoC listener took, advertised with the discovery
 * announcement. The GATT link stays up after the CoC connects, so its PHY and priority can still
 * be steered; [phySummary] reports the PHY the control link negotiated.
 */
class BleL2capControlServer(
    context: Context,
    private val adapter: BluetoothAdapter,
    private val psm: Int,
    private val announcement: DiscoveryAnnouncement,
    private val onStatus: (String) -> Unit,
    private val phyPreference: BlePhyPreference = BlePhyPreference.TWO_M,
) : Closeable {
    private val appContext = context.applicationContext ?: context
    private val closed = AtomicBoolean(false)
    private val serviceAdded = CountDownLatch(1)
    @Volatile private var serviceStatus = BluetoothGatt.GATT_FAILURE
    @Volatile private var server: BluetoothGattServer? = null
    @Volatile private var advertiser: BleDiscoveryAdvertiser? = null

    /** The PHY of the last control link, as "PHY TX 2M / RX 2M"; "PHY pending" before any. */
    @Volatile
    var phySummary: String = "PHY pending"
        private set

    private val psmValue = BleL2capControlProtocol.encodePsm(psm)

    private val callback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
            serviceStatus = status
            serviceAdded.countDown()
        }

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState != BluetoothProfile.STATE_CONNECTED) return
            // The control link asks for the PHY the media link wants.
            runCatching { server?.setPreferredPhy(device, phyPreference.mask, phyPreference.mask, phyPreference.option) }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            val known = characteristic.uuid == BleL2capControlProtocol.PSM_CHARACTERISTIC_UUID && offset <= psmValue.size
            val status = if (known) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_READ_NOT_PERMITTED
            val value = if (known) psmValue.copyOfRange(offset, psmValue.size) else null
            runCatching { server?.sendResponse(device, requestId, status, offset, value) }
        }

        override fun onPhyUpdate(device: BluetoothDevice, txPhy: Int, rxPhy: Int, status: Int) = notePhy(txPhy, rxPhy, status)

        override fun onPhyRead(device: BluetoothDevice, txPhy: Int, rxPhy: Int, status: Int) = notePhy(txPhy, rxPhy, status)
    }

    private fun notePhy(txPhy: Int, rxPhy: Int, status: Int) {
        phySummary = if (status == BluetoothGatt.GATT_SUCCESS) {
            "PHY TX ${blePhyName(txPhy)} / RX ${blePhyName(rxPhy)}"
        } else {
            "PHY unavailable (status $status)"
        }
    }

    /** Registers the control service and starts advertising; throws when either fails. */
    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    fun start() {
        if (closed.get()) throw IOException("CoC control server is closed")
        val manager = appContext.getSystemService(BluetoothManager::class.java)
            ?: throw IOException("Bluetooth is unavailable")
        val opened = manager.openGattServer(appContext, callback) ?: throw IOException("Could not open the CoC control server")
        server = opened
        GattResourceRegistry.shared.registerObject(opened, "coc-control-server", GattResourceRegistry.Kind.SERVER)
        try {
            val service = BluetoothGattService(BleL2capControlProtocol.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(
                BluetoothGattCharacteristic(
                    BleL2capControlProtocol.PSM_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ,
                ),
            )
            if (!opened.addService(service) || !serviceAdded.await(SERVICE_TIMEOUT_S, TimeUnit.SECONDS)) {
                throw IOException("Could not register the CoC control service")
            }
            if (serviceStatus != BluetoothGatt.GATT_SUCCESS) {
                throw IOException("CoC control service failed to register (status $serviceStatus)")
            }
            advertiser = BleDiscoveryAdvertiser(adapter, announcement, onStatus, connectable = true).also { it.start() }
            onStatus("CoC receiver is advertising PSM $psm")
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    /**
     * Advertises the announcement [next] gives in place of the running one (a new rotating id); the
     * control service stays. Once closed, [next] is not asked.
     */
    @Throws(IOException::class)
    fun advertise(next: () -> DiscoveryAnnouncement) {
        if (closed.get()) return
        stopAdvertising()
        advertiser = BleDiscoveryAdvertiser(adapter, next(), onStatus, connectable = true).also { it.start() }
    }

    /** Stops advertising; the control service stays up for connected phones. */
    fun stopAdvertising() {
        advertiser?.close()
        advertiser = null
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        stopAdvertising()
        server?.let {
            GattResourceRegistry.shared.releaseObject(it)
            runCatching { it.close() }
        }
        server = null
    }

    private companion object {
        const val SERVICE_TIMEOUT_S = 8L
    }
}
