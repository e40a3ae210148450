/*
 * Enumerates the reasons a direct link can fail, including permission, platform, addressing and
 * timeout cases.
 */
package com.example.bluetoothtest

enum class DirectFailure {
    BUSY,
    NO_PERMISSION,
    UNSUPPORTED,
    PLATFORM_ERROR,
    BAD_CONFIG,
    FOREIGN_GROUP,
    BAND_24,
    NO_ADDRESS,
    TIMEOUT,
    RECORD_UNAVAILABLE,
    LOST,
    CREDS_OFF_LINK,
    SUBNET_OVERLAP,
}
