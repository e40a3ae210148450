package com.example.bluetoothtest

// Kinds of Wi-Fi hop, each with its log label.
enum class WifiHopKind(val log: String) { CALL("call"), STREAM("stream"), RELAY("relay") }
