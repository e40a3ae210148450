/*
 * Snapshot of a Bluetooth adapter's LE capabilities, built by read and rendered as one line of
 * yes/no text by summary. read wraps each adapter query in runCatching, so a query that throws
 * yields a fixed fallback instead of failing the whole read.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter

data class PhoneRadioFeatures(
    val le2MPhy: Boolean,
    val leCodedPhy: Boolean,
    val leExtendedAdvertising: Boolean,
    val multipleAdvertisement: Boolean,
    val maxAdvertisingDataBytes: Int,
    val leCoc: Boolean
) {
    /**
     * With every fallback in use this reads "LE 2M yes, Coded no, extended adv no, multi adv yes,
     * adv data 31 B, LE CoC yes".
     */
    val summary: String
        get() = "LE 2M ${yesNo(le2MPhy)}, " +
            "Coded ${yesNo(leCodedPhy)}, " +
            "extended adv ${yesNo(leExtendedAdvertising)}, " +
            "multi adv ${yesNo(multipleAdvertisement)}, " +
            "adv data $maxAdvertisingDataBytes B, " +
            "LE CoC ${yesNo(leCoc)}"

    private fun yesNo(value: Boolean): String = if (value) "yes" else "no"

    companion object {
        fun read(adapter: BluetoothAdapter): PhoneRadioFeatures {
            return PhoneRadioFeatures(
                le2MPhy = runCatching {
                    adapter.isLe2MPhySupported
                }.getOrDefault(true),
                leCodedPhy = runCatching {
                    adapter.isLeCodedPhySupported
                }.getOrDefault(false),
                leExtendedAdvertising = runCatching {
                    adapter.isLeExtendedAdvertisingSupported
                }.getOrDefault(false),
                multipleAdvertisement = runCatching {
                    adapter.isMultipleAdvertisementSupported
                }.getOrDefault(true),
                maxAdvertisingDataBytes = runCatching {
                    // 31 bytes is the legacy BLE advertising payload size, used when the query
                    // throws.
                    adapter.leMaximumAdvertisingDataLength
                }.getOrDefault(31),
                leCoc = true
            )
        }
    }
}
