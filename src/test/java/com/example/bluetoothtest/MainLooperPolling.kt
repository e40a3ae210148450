package com.example.bluetoothtest

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [find] gives a value (about 5 s at most). */
internal fun <T> until(find: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        find()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
