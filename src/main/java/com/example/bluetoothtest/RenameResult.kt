package com.example.bluetoothtest

/** Outcome of a group rename request. */
enum class RenameResult { RENAMED, NOT_FOUND, INVALID_NAME, STORE_UNREADABLE }
