package com.example.bluetoothtest

/**
 * The per-dial verdict catalog [InboundProbeVerdict.classify] returns. The
 * [label] values are the stable codes written out for each verdict.
 */
enum class InboundProbeResult(val label: String) {
    CARRIED("carried"),
    LOW_RATE("low_rate"),
    SILENT("silent"),
    /**
     * The label is the status code itself, matching InboundProbeVerdict.GATT_CONN_FAIL_ESTABLISH,
     * not a word like the other labels.
     */
    ESTABLISH_FAILED("0x3E"),
    CONNECT_TIMEOUT("connect_timeout"),
    NO_SERVICE("no_service"),
    DROPPED("dropped"),
}
