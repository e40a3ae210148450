package com.example.bluetoothtest

/**
 * Maps missing manifest permissions to the groups a user grants them in.
 */
object MissingPermissions {

    /**
     * The groups a user would grant as one line-item in system UI. CONNECT,
     * ADVERTISE and SCAN are distinct manifest strings but one "Nearby devices"
     * item.
     */
    enum class Group { NEARBY_DEVICES, CAMERA, MICROPHONE, LOCATION }

    /** Unknown permissions are skipped; each group appears once, in declaration order. */
    fun groups(missing: Collection<String>): List<Group> = missing.mapNotNull {
        // Every Bluetooth permission maps to one group and both location grades to another, so
        // duplicates are dropped; sorting by ordinal makes the output order independent of input
        // order.
        when (it) {
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.BLUETOOTH_SCAN" -> Group.NEARBY_DEVICES
            "android.permission.CAMERA" -> Group.CAMERA
            "android.permission.RECORD_AUDIO" -> Group.MICROPHONE
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION" -> Group.LOCATION
            else -> null
        }
    }.distinct().sortedBy { it.ordinal }

    /**
     * Join display names for a sentence, putting [lastSeparator] before the
     * last name and [separator] between the others.
     */
    fun join(names: List<String>, separator: String, lastSeparator: String): String =
        when (names.size) {
            // No names gives an empty string.
            0 -> ""
            // A single name gets no separator; ["A","B","C"] with ", " and " and " gives "A, B and
            // C".
            1 -> names[0]
            else -> "${names.dropLast(1).joinToString(separator)}$lastSeparator${names.last()}"
        }
}
