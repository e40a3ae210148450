/*
 * Each entry's wireValue is the byte that the route-control protocol sends.
 */
package com.example.bluetoothtest

enum class StreamRouteWithdrawal(val wireValue: Int) {
    LOCAL_CAPACITY(1),
}
