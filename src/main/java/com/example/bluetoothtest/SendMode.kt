/*
 * The two kinds of content that can be sent: media or file.
 */
package com.example.bluetoothtest

enum class SendMode { MEDIA, FILE }
