package com.example.bluetoothtest

// Foreground-service type bits.
private const val FGS_MEDIA_PLAYBACK = 2
private const val FGS_LOCATION = 8
private const val FGS_CONNECTED_DEVICE = 16
private const val FGS_CAMERA = 64
private const val FGS_MICROPHONE = 128

/** Labels for a foreground-service type mask, joined by "+"; unknown bits are
 *  appended as one hex value, and an empty mask is "none". */
fun foregroundTypeLabels(types: Int): String {
    // Zero returns "none" rather than an empty join.
    if (types == 0) return "none"
    val labels = listOfNotNull(
        if ((types and FGS_CONNECTED_DEVICE) != 0) "connectedDevice" else null,
        if ((types and FGS_CAMERA) != 0) "camera" else null,
        if ((types and FGS_MICROPHONE) != 0) "microphone" else null,
        if ((types and FGS_MEDIA_PLAYBACK) != 0) "mediaPlayback" else null,
        if ((types and FGS_LOCATION) != 0) "location" else null,
    )
    // Label order follows the list above, not bit value.
    val known = FGS_CONNECTED_DEVICE or FGS_CAMERA or FGS_MICROPHONE or FGS_MEDIA_PLAYBACK or FGS_LOCATION
    // Example: 16 or 64 or 256 gives "connectedDevice+camera+0x100".
    val rest = (types and known.inv()).takeIf { it != 0 }?.let { "0x" + Integer.toHexString(it) }
    return (labels + listOfNotNull(rest)).joinToString("+")
}

/** True when [error] is the SecurityException thrown for starting a
 *  foreground service whose type needs a permission the app lacks. */
fun isForegroundTypePermissionMissing(error: Throwable): Boolean =
    error is SecurityException && error.message?.let {
        // Matched on message text, so different platform wording makes this return false.
        it.contains("Starting FGS with type") && it.contains("requires permissions")
    } == true

/** True when the system refused to start a foreground service. */
fun isForegroundServiceRefusal(error: Throwable): Boolean =
    error.javaClass.simpleName == "ForegroundServiceStartNotAllowedException" ||
        (error is SecurityException && error.message?.contains("foreground only permission") == true)
