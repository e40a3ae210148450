/*
 * Names three responses to a failed LE connect: retry, rescan or give up.
 */
package com.example.bluetoothtest

internal enum class LeConnectFailureAction {
    RETRY,
    RESCAN,
    GIVE_UP,
}
