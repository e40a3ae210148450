package com.example.bluetoothtest

import android.bluetooth.le.AdvertiseCallback
import android.os.Build

/**
 * Decides whether a new advertising set is made non-discoverable.
 */
object NonDiscoverableAdvertising {

    const val EXTRA = "test_adv_non_discoverable"

    /** Lowest SDK on which a set can be advertised non-discoverable. */
    const val MIN_SDK = 34

    /** Advertise failure codes that count as the controller refusing the set. */
    private val REJECTION_CODES = setOf(
        AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED,
        AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR,
    )

    /**
     * Set once the controller refused a non-discoverable set; from then on no new set
     * gets the flag for the rest of the process.
     */
    @Volatile
    var rejected = false

    /**
     * All four must hold, so a non-connectable set never gets the flag.
     */
    fun active(featureOn: Boolean, sdkInt: Int, control: Boolean, connectable: Boolean): Boolean =
        featureOn && connectable && control && sdkInt >= MIN_SDK

    /** A thrown exception or a rejection status both count as refused. */
    fun refusedBy(statusOrNull: Int?, threw: Boolean): Boolean =
        threw || (statusOrNull != null && statusOrNull in REJECTION_CODES)

    /** Whether a set about to be advertised gets the non-discoverable flag. */
    fun forNewSet(connectable: Boolean): Boolean =
        !rejected && active(RotatingDiscoveryFeature.enabled, Build.VERSION.SDK_INT, DebugTunables.advNonDiscoverable, connectable)
}
