package com.example.bluetoothtest

import java.util.UUID

/** A scan filter description in plain JVM types, independent of Android's `ScanFilter`. */
sealed interface ScanFilterSpec {
    /** Match results whose advertised service UUIDs equal [uuid], optionally under [mask]. */
    data class ServiceUuid(val uuid: UUID, val mask: UUID? = null) : ScanFilterSpec

    /** Match results carrying a service-data element under [uuid] (any data). */
    data class ServiceDataAny(val uuid: UUID) : ScanFilterSpec
}
