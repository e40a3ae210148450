package com.example.bluetoothtest

/**
 * A fresh agent for a newly up link, on the real Wi-Fi environment.
 */
internal fun newHopAgent(ports: WifiHopPorts): WifiHopAgent = WifiHopAgent(ports, RealWifiEnv)

/**
 * Next record, with BWF1 records consumed inline.
 */
internal fun SecureRecordReader.readSkippingBwf1(): SecureRecord {
    while (true) {
        val
                record = read()
        // BWF1 records are dropped and reading goes on, so the caller never receives one; failures
        // from read propagate.
        if (record.type == SecureRecordType.BWF1) continue
        return record
    }
}

/**
 * Bluetooth capacity is learned only when both the accept and the send
 * carriers are Bluetooth.
 */
internal fun learnsBluetoothCapacity(acceptKind: CarrierKind, sendKind: CarrierKind): Boolean =
    acceptKind == CarrierKind.BLUETOOTH && sendKind == CarrierKind.BLUETOOTH
