/*
 * Declares four fixed enum constants with no fields or behavior.
 */
package com.example.bluetoothtest

enum class RelayRejection {
    LOCAL_LOOP,
    DUPLICATE,
    TTL_EXPIRED,
    NO_CHILDREN,
}
