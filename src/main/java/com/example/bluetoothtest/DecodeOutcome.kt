/*
 * Sealed result: a decoded Bitmap with an isolated flag, or a refusal reason string.
 */
package com.example.bluetoothtest

import android.graphics.Bitmap

sealed class DecodeOutcome {
    class Picture(val bitmap: Bitmap, val isolated: Boolean) : DecodeOutcome()
    class Refused(val reason: String) : DecodeOutcome()
}
