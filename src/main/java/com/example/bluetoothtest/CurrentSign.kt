package com.example.bluetoothtest

/** Known sign conventions, each with its string token. */
enum class CurrentSign(val token: String) { AOSP("aosp"), INVERTED("inverted"), UNKNOWN("unknown") }
