package com.example.bluetoothtest

import android.os.Build

/** Whether a broadcast may keep its microphone once the foreground service settled its types. */
object AudioLiveMicrophonePolicy {
    /**
     * From Android 11 a service without the microphone foreground type captures only silence in
     * the background, so listeners would hear nothing: the broadcast must stop instead.
     */
    fun mustStop(holdsMicrophoneType: Boolean, sdkInt: Int = Build.VERSION.SDK_INT): Boolean =
        !holdsMicrophoneType && sdkInt >= Build.VERSION_CODES.R
}
