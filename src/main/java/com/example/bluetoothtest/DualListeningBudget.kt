package com.example.bluetoothtest

/**
 * What the secondary listener adds to the radio budget.
 */
object DualListeningBudget {
    /** The advertisement gains no second field: one capability bit carries the whole change. */
    const val SECONDARY_ANNOUNCEMENT_BYTES = 0

    /** The secondary listener adds one GATT server. */
    const val SECONDARY_GATT_SERVERS = 1

    /** The primary server plus the secondary one while it is open. */
    fun gattServers(secondaryOpen: Boolean): Int = 1 + if (secondaryOpen) SECONDARY_GATT_SERVERS else 0

    /** The secondary listener needs no advertising set of its own. */
    fun advertisingSets(@Suppress("UNUSED_PARAMETER") secondaryOpen: Boolean): Int = 1

    /**
     * Only GATT servers grow: gattServers(true) is 2 and gattServers(false) is 1, while these
     * three counts stay zero.
     */
    const val SECONDARY_ADVERTISING_SETS = 0
    const val SECONDARY_COC_REGISTRATIONS = 0
    const val SECONDARY_SCAN_FILTERS = 0
}
