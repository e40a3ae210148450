package com.example.bluetoothtest

/** Your own reachability. */
enum class HomeReachability { REACHABLE, STARTING, NOT_REACHABLE }
