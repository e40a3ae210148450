package com.example.bluetoothtest

/** Kind of an unread message. */
enum class UnreadKind { TEXT, PICTURE, VIDEO, VOICE, FILE, OTHER }
