/*
 * An IllegalArgumentException that also carries which PcAnnouncementError category caused the
 * rejection.
 */
package com.example.bluetoothtest

class PcAnnouncementException(
    val error: PcAnnouncementError,
    message: String,
) : IllegalArgumentException(message)
