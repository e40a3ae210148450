package com.example.bluetoothtest

/**
 * Call-screen layout: voice only, or with video tiles. [CallLayoutState] decides which applies.
 */
enum class CallLayout { VOICE, VIDEO }
