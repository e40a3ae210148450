package com.example.bluetoothtest

/**
 * Pure cleanup plan for a locally closed GATT server connection.
 */
object GattServerLocalClose {

    data class Steps(val closeConnection: Boolean, val readvertise: Boolean)

    /**
     * The connection is closed only when [closedAddress] is the [activeAddress]; advertising is restarted
     * only then, and only while [advertise] is requested, the server is not closed and nothing is
     * advertising yet.
     */
    fun steps(
        activeAddress: String?,
        closedAddress: String,
        advertise: Boolean,
        serverClosed: Boolean,
        advertising: Boolean,
    ): Steps {
        /**
         * A null activeAddress never matches, so a close for an address not being served yields no
         * steps at all.
         */
        val servicing = activeAddress == closedAddress
        return Steps(
            closeConnection = servicing,
            readvertise = servicing && advertise && !serverClosed && !advertising,
        )
    }
}
