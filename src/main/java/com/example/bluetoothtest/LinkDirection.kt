package com.example.bluetoothtest

/** Direction of a bulk transfer on the link. */
enum class LinkDirection { SEND, RECEIVE }
