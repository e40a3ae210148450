package com.example.bluetoothtest

val BluetoothTransportOption.capabilityMask: Int
    get() = when (this) {
        BluetoothTransportOption.CLASSIC_RFCOMM -> 1
        BluetoothTransportOption.BLE_L2CAP -> 2
        BluetoothTransportOption.BLE_GATT -> 4
    }

/** A [VideoCodec]'s bit in the supported video codec mask. */
val VideoCodec.capabilityMask: Int get() = codecCapabilityMask(protocolId)
/** A wire protocol id's bit in the supported video codec mask. */
fun codecCapabilityMask(protocolId: Int): Int = VideoCodecMap.helloBit(protocolId)
/**
 * Only the first 12 characters of toString.
 */
fun NodeId.shortLabel(): String = toString().take(12)
// Many callers use the plain-function form.
@JvmName("shortLabelOf")
fun shortLabel(node: NodeId): String = node.shortLabel()
const val SECURE_RECORD_OVERHEAD_BYTES = 33
