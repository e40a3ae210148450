/*
 * Labels the origin of a FragmentRate estimate; NONE pairs with FragmentRate.UNKNOWN's zero kbps.
 */
package com.example.bluetoothtest

/** See [FragmentRate]. */
enum class FragmentRateSource(val label: String) {
    NONE("none"),
    DELIVERED("delivered"),
    ARRIVAL("arrival"),
    PROBE("probe"),
}
