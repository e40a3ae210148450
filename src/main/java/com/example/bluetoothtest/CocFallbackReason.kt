package com.example.bluetoothtest

/**
 * Why a session settled on the TCP media fallback, with a stable log-facing label.
 */
enum class CocFallbackReason(val label: String) {
    /**
     * NONE is the only value that names no fallback cause.
     */
    NONE("none"),

    THRESHOLD("registration_threshold"),

    AVAILABILITY_FAILED("availability_failed"),

    CONNECT_FAILED("connect_failed"),

    PEER_GATT("peer_advertises_gatt"),

    CREDIT_STALL("credit_stall"),
}
