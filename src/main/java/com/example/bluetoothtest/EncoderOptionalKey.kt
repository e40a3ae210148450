/*
 * Optional encoder keys, each with a lowercase label string; the enum has no other behaviour.
 */
package com.example.bluetoothtest

enum class EncoderOptionalKey(val label: String) {
    LATENCY("latency"),
    COLOUR("colour"),
    VENDOR_QP("vendor_qp"),
    INTRA_REFRESH("intra_refresh"),
    QP_BOUNDS("qp_bounds"),
    STATISTICS("statistics"),
    COMPLEXITY("complexity"),
    TEMPORAL_LAYERING("temporal_layering"),
}
