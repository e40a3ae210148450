/*
 * Three end-session action constants, with no data or behaviour attached.
 */
package com.example.bluetoothtest

enum class EndSessionAction {
    LINK_ERROR,
    FAIL,
    FINISH_LOCAL_END,
}
