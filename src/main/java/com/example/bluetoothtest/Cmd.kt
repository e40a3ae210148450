/*
 * Six command kinds; their order here sets each ordinal.
 */
package com.example.bluetoothtest

enum class Cmd { SWITCH_OFF, RENEWAL, HANGUP, WIPE, SHUTDOWN, VIOLATION }
