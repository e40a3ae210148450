package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter

/**
 * Which optional Bluetooth LE capabilities the local controller reports.
 *
 * Each trait is nullable so a throwing or unavailable API does not discard the rest: any call
 * that fails contributes null, and the line still describes everything that could be read.
 */
data class BluetoothControllerTraits(
    val le2mPhy: Boolean?,
    val leCodedPhy: Boolean?,
    val leExtendedAdvertising: Boolean?,
    val lePeriodicAdvertising: Boolean?,
    val leMaximumAdvertisingDataLength: Int?,
    val offloadedFiltering: Boolean?,
    val multipleAdvertisement: Boolean?,
) {

    /** Describes the traits as a single compact diagnostic line. */
    fun describe(): String = buildString {
        // Every key always appears in this fixed order, even when its value is unknown, so lines
        // from different devices line up field by field.
        append("le2M=").append(flag(le2mPhy))
        append(";leCoded=").append(flag(leCodedPhy))
        append(";extAdv=").append(flag(leExtendedAdvertising))
        append(";periodicAdv=").append(flag(lePeriodicAdvertising))
        // Uses the same "?" marker as flag, so an unreadable length is never confused with a real
        // value such as 0.
        append(";maxAdvData=").append(leMaximumAdvertisingDataLength ?: "?")
        append(";offloadFilter=").append(flag(offloadedFiltering))
        append(";multiAdv=").append(flag(multipleAdvertisement))
    }

    private fun flag(value: Boolean?): String = when (value) {
        true -> "1"
        false -> "0"
        null -> "?"
    }

    /**
     * runCatching catches any Throwable, so one failing read yields null for that field only and
     * the remaining reads still run.
     */
    companion object {
        /** Reads every trait, treating an unavailable or throwing call as null. */
        fun read(adapter: BluetoothAdapter): BluetoothControllerTraits = BluetoothControllerTraits(
            le2mPhy = runCatching { adapter.isLe2MPhySupported }.getOrNull(),
            leCodedPhy = runCatching { adapter.isLeCodedPhySupported }.getOrNull(),
            leExtendedAdvertising = runCatching { adapter.isLeExtendedAdvertisingSupported }.getOrNull(),
            lePeriodicAdvertising = runCatching { adapter.isLePeriodicAdvertisingSupported }.getOrNull(),
            leMaximumAdvertisingDataLength =
                runCatching { adapter.leMaximumAdvertisingDataLength }.getOrNull(),
            offloadedFiltering = runCatching { adapter.isOffloadedFilteringSupported }.getOrNull(),
            multipleAdvertisement = runCatching { adapter.isMultipleAdvertisementSupported }.getOrNull(),
        )
    }
}
