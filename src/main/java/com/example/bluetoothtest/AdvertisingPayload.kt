package com.example.bluetoothtest

import java.util.UUID

/**
 * Prices legacy advertising payloads against the 31-byte budget.
 *
 * This is a pure function of what a payload *contains*, so it can be
 * unit-tested and costs one comparison at runtime.
 */
object AdvertisingPayload {

    /** From this API level the flags field is charged only on discoverable
     *  connectable advertisements. */
    const val DISCOVERABLE_SDK = 34

    /** Bytes every field costs before its data: a length byte and a type byte. */
    const val AD_HEADER_BYTES = 2

    /** The flags field (`02 01 06`): header + one flag octet. */
    const val FLAGS_BYTES = 3

    /** The two company-id bytes of a manufacturer-data field. */
    const val MANUFACTURER_ID_BYTES = 2

    /** Size of a legacy advertisement or scan response. */
    const val LEGACY_MAX = 31

    /** Cost of any field carrying [dataBytes] bytes of data: its header. */
    fun field(dataBytes: Int): Int = AD_HEADER_BYTES + dataBytes

    /** Cost of a manufacturer-data field carrying [payloadBytes] bytes. */
    fun manufacturer(payloadBytes: Int): Int = field(MANUFACTURER_ID_BYTES + payloadBytes)

    /** A full 128-bit UUID, in bytes: header + data. */
    val SERVICE_UUID_128 = field(16)

    /**
     * The low 64 bits that every UUID built on the Bluetooth base UUID shares.
     */
    private val BLUETOOTH_BASE_LSB =
        UUID.fromString("00000000-0000-1000-8000-00805f9b34fb").leastSignificantBits

    /** Bytes a UUID occupies: 2 or 4 when it sits on the Bluetooth base UUID, else 16. */
    fun uuidBytes(uuid: UUID): Int {
        // On base means the UUID has the form xxxxxxxx-0000-1000-8000-00805f9b34fb.
        val onBase = uuid.leastSignificantBits == BLUETOOTH_BASE_LSB &&
            (uuid.mostSignificantBits and 0xffffffffL) == 0x1000L
        return when {
            !onBase -> 16
            // The unsigned shift leaves only the top 32 bits. For example, 0000180d-… gives 2
            // bytes, while 1234abcd-… gives 4.
            uuid.mostSignificantBits ushr 32 <= 0xFFFFL -> 2
            else -> 4
        }
    }

    /**
     * The primary advertisement budget: 31 bytes, minus the flags field when it
     * is charged.
     *
     * @param connectable  whether the advertisement connects.
     * @param discoverable whether the advertisement is discoverable.
     * @param sdk          the *running* platform.
     */
    fun primaryBudget(
        connectable: Boolean,
        discoverable: Boolean,
        sdk: Int,
    ): Int {
        // A connectable, non-discoverable advertisement gets 31 bytes on SDK 34 but 28 bytes on
        // SDK 33.
        val flags = if (flagsCharged(connectable, discoverable, sdk)) FLAGS_BYTES else 0
        return LEGACY_MAX - flags
    }

    /**
     * The scan response is never charged for flags, so its budget is always 31.
     */
    fun scanResponseBudget(): Int = LEGACY_MAX

    /**
     * Whether the flags field will be in the packet at all.
     */
    fun flagsCharged(connectable: Boolean, discoverable: Boolean, sdk: Int): Boolean =
        connectable && (sdk < DISCOVERABLE_SDK || discoverable)

    /** Primary budget of a connectable advertisement below [DISCOVERABLE_SDK]. */
    val CONNECTABLE_OLD_SDK_PRIMARY = primaryBudget(true, true, 33)

    /**
     * serviceUuids128 counts UUIDs, and they all share one field. For example, one UUID plus a
     * 6-byte manufacturer payload plus Tx power costs 18 + 10 + 3 = 31.
     */
    fun primaryBytes(
        serviceUuids128: Int = 0,
        manufacturerPayloads: List<Int> = emptyList(),
        txPower: Boolean = false,
    ): Int {
        var total = 0
        if (serviceUuids128 > 0) total += field(serviceUuids128 * 16)
        manufacturerPayloads.forEach { total += manufacturer(it) }
        if (txPower) total += field(1)
        return total
    }

    /**
     * The check is inclusive, so a payload exactly equal to the budget fits.
     */
    fun fits(
        bytes: Int,
        connectable: Boolean,
        discoverable: Boolean,
        sdk: Int,
    ): Boolean = bytes <= primaryBudget(connectable, discoverable, sdk)

    /**
     * Formats usage as "used/budget" for the primary advertisement and the scan response.
     */
    fun describe(
        primary: Int,
        scan: Int,
        connectable: Boolean,
        discoverable: Boolean,
        sdk: Int,
    ): String =
        "primary=$primary/${primaryBudget(connectable, discoverable, sdk)} " +
            "scan=$scan/${scanResponseBudget()}"
}
