package com.example.bluetoothtest

/** UI-facing outcome of a rename request. */
enum class RenameOutcome { RENAMED, INVALID_NAME, NAME_TAKEN, NOT_FOUND, STORE_UNREADABLE, UNAVAILABLE }
