package com.example.bluetoothtest

import android.media.MediaFormat

/** True on API 30+ for a non-AVC MIME type and a Codec2 (`c2.`) component. */
fun encoderKeyLatencyAllowed(mime: String, sdkInt: Int, componentName: String): Boolean =
    sdkInt >= 30 &&
        !mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) &&
        componentName.startsWith("c2.")
