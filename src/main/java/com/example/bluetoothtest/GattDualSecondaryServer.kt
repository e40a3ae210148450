package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.util.Log

/**
 * Wraps a non-advertising GattVideoServer; status goes to onStatus once a
 * connection has been admitted, and only to the log before that.
 */
class GattDualSecondaryServer(
    context: Context,
    adapter: BluetoothAdapter,
    announcement: DiscoveryAnnouncement,
    phyPreference: BlePhyPreference,
    private val onStatus: (String) -> Unit,
    onConnection: (GattVideoConnection) -> Unit,
) : DualSecondaryServer {
    /**
     * Volatile so a write on one thread is seen by status callbacks on another.
     */
    @Volatile
    private var admitted = false
    private val server =
        GattVideoServer(
            context,
            adapter,
            announcement,
            phyPreference,
            { message ->
                if (admitted) onStatus(message) else Log.i("BluetoothVideo", message)
            },
            {
                // Set before onConnection so status raised during it reaches onStatus. It is never
                // reset.
                admitted = true
                onConnection(it)
            },
        ).apply {
            // The secondary server never advertises.
            advertise = false
        }

    override fun start() = server.start()

    override fun close() = server.close()
}
