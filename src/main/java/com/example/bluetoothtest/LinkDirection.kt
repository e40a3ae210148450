package com.example.bluetoothtest

/** Direction of a bulk transfer on the link. */
internal enum class LinkDirection { SEND, RECEIVE }
