/*
 * The five bottom-navigation tabs of the main screen.
 */
package com.example.bluetoothtest

enum class MainTab {
    LIVE,
    CALLS,
    CHATS,
    CONTACTS,
    SETTINGS,
}
