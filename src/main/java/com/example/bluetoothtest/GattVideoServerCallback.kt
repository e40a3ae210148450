/*
 * Routes the server callbacks into state held on the owning GattVideoServer. A connect records the
 * central as being set up and arms a connection watch. A notification-enabling CCCD write runs
 * attach, which builds the input pipe and notification stream and claims activeDevice under the
 * owner's lock. Writes from that device then go to the pipe. Its disconnect tears the link down
 * under the same lock and may restart advertising. Addresses are compared ignoring case
 * throughout.
 */
package com.example.bluetoothtest

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.SystemClock
import android.util.Log
import kotlin.concurrent.thread

/**
 * The GATT video server's side of the link. A central that connects is set up; when it enables
 * notifications on [NOTIFY_UUID] it becomes the one attached link: writes to [WRITE_UUID] feed
 * its input pipe, notifications carry the server's output, and the connection is handed to the
 * server's owner. A second central is turned away while a link is attached.
 */
internal class GattVideoServerCallback(private val owner: GattVideoServer) : BluetoothGattServerCallback() {

    override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
        // The status is stored before the latch is released, so a thread waiting on serviceLatch
        // reads the result of this add.
        owner.serviceStatus = status
        owner.serviceLatch?.countDown()
    }

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        if (owner.closed.get()) return
        val address = device.address
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                val active = owner.activeDevice
                // The attached device reconnecting passes this check and is set up again; only a
                // different address is cancelled.
                if (active != null && !active.address.equals(address, ignoreCase = true)) {
                    // One link at a time: a further central is turned away.
                    runCatching { owner.server?.cancelConnection(device) }
                    return
                }
                owner.setupCentral = address
                owner.setupCentralAtMs = SystemClock.elapsedRealtime()
                owner.armConnectionWatch(device)
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // The watch hears every disconnect, even from a central that never attached.
                owner.connectionWatch?.onDisconnected(address)
                if (owner.setupCentral.equals(address, ignoreCase = true)) owner.setupCentral = null
                // With no attached device the null address never equals, so only the attached
                // device's disconnect reaches the teardown below.
                if (!owner.activeDevice?.address.equals(address, ignoreCase = true)) return
                // Uses the same lock as attach, so a teardown and an attach never interleave their
                // field updates.
                synchronized(owner) { owner.closeConnection() }
                owner.onStatus("GATT video link ended (status $status)")
                // The link is gone, so the server invites the next central.
                if (owner.advertise) {
                    // A failed restart is only reported as status; the link stays ended either
                    // way.
                    thread(name = "GattVideoReadvertise") {
                        runCatching { owner.startAdvertising() }
                            .onFailure { owner.onStatus("GATT video could not advertise again: ${it.message}") }
                    }
                }
            }
        }
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        // Every device's MTU is kept, so attach can use one negotiated before the subscribe; only
        // the attached device's change updates the live mtu.
        owner.rememberMtu(device.address, mtu)
        if (owner.activeDevice?.address.equals(device.address, ignoreCase = true)) owner.mtu = mtu
    }

    override fun onPhyUpdate(device: BluetoothDevice, txPhy: Int, rxPhy: Int, status: Int) = onPhy(device, txPhy, rxPhy, status)

    override fun onPhyRead(device: BluetoothDevice, txPhy: Int, rxPhy: Int, status: Int) = onPhy(device, txPhy, rxPhy, status)

    private fun onPhy(device: BluetoothDevice, txPhy: Int, rxPhy: Int, status: Int) {
        // Any device's PHY answer reaches the watch, but only the attached device's answer changes
        // the summary.
        owner.connectionWatch?.onPhyAnswer(device.address)
        if (!owner.activeDevice?.address.equals(device.address, ignoreCase = true)) return
        owner.currentPhySummary = if (status == BluetoothGatt.GATT_SUCCESS) {
            "PHY TX ${blePhyName(txPhy)} / RX ${blePhyName(rxPhy)}"
        } else {
            "PHY unavailable (status $status)"
        }
    }

    @SuppressLint("MissingPermission")
    override fun onDescriptorWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray?,
    ) {
        // A null value never matches, and a write that disables notifications is not a subscribe.
        val subscribes = descriptor.uuid == CCCD_UUID &&
            descriptor.characteristic?.uuid == NOTIFY_UUID &&
            value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        val attached = subscribes && attach(device, descriptor.characteristic)
        if (responseNeeded) {
            // Descriptor writes that are not a subscribe succeed without effect; a subscribe fails
            // only when attach refuses it, for example while another central holds the link.
            val status = if (!subscribes || attached) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE
            runCatching { owner.server?.sendResponse(device, requestId, status, offset, value) }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray?,
    ) {
        val input = owner.input
        val fromLink = characteristic.uuid == WRITE_UUID && value != null &&
            owner.activeDevice?.address.equals(device.address, ignoreCase = true) && input != null
        if (fromLink) {
            // fromLink guarantees value and input are non-null here.
            if (Gr1.isGr1(value!!)) owner.controlWriteDelivered = true
            owner.connectionWatch?.onDataReceived(device.address)
            if (owner.admissionHold.onFirstWrite(device.address)) owner.stopAdvertising()
            // The pipe receives its own copy of the written bytes.
            handleIncoming(input!!, value.copyOf())
        }
        if (responseNeeded) {
            // Writes to any other characteristic, or from a device that is not attached, are
            // answered with GATT_FAILURE.
            val status = if (fromLink) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE
            runCatching { owner.server?.sendResponse(device, requestId, status, offset, null) }
        }
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        // Before attach, or after teardown, there is no output and the completion is dropped.
        owner.output?.onNotificationSent(status)
    }

    /** Makes [device] the attached link; false when another link holds the server. */
    private fun attach(device: BluetoothDevice, notify: BluetoothGattCharacteristic): Boolean {
        val server = owner.server ?: return false
        val connection = synchronized(owner) {
            val active = owner.activeDevice
            // Returns from attach itself: a repeated subscribe from the attached device yields
            // true, and any other device yields false.
            if (active != null) return active.address.equals(device.address, ignoreCase = true)
            // The recovery may be null; when present, the input and output share one instance, and
            // it starts with the output before either is published.
            val recovery = GattChunkRecovery.forLink("server")
            val input = GattBytePipe(recovery = recovery) { failure -> owner.onStatus("GATT video input $failure") }
            val mtu = owner.rememberedMtu(device.address)
            val output = GattServerOutputStream(server, device, notify, mtu, recovery)
            recovery?.start(output)
            owner.input = input
            owner.output = output
            owner.mtu = mtu
            // Set with the other link fields in one locked block, so callbacks that test
            // activeDevice see all of the link's fields or none of them.
            owner.activeDevice = device
            owner.setupCentral = null
            owner.controlWriteDelivered = false
            val address = device.address
            // The close action captures this link's address, so a later local close names this
            // link even if another attaches afterwards.
            GattVideoConnection(
                inputStream = input,
                outputStream = output,
                phySummary = { owner.currentPhySummary },
                receiveQueueState = { input.queueState() },
                closeAction = { owner.onLocalClose(address) },
            )
        }
        // An admitted peer may keep the advert up until its first write; otherwise it stops now.
        if (owner.admissionHold.onAdmitted(device.address, owner.holdSetUntilFirstWrite())) owner.stopAdvertisingNow()
        // The first-write watch is armed only after the admission hold has decided about
        // advertising.
        owner.armFirstWriteWatch(device)
        Log.i("BluetoothVideo", "gatt_video_server: event=attached | peer=...${device.address.takeLast(5)} | mtu=${owner.mtu}")
        owner.onStatus("GATT video link attached")
        // Runs outside the owner's lock, after the link fields are in place.
        owner.onConnection(connection)
        return true
    }
}
