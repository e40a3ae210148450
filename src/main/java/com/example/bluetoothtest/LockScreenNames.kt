package com.example.bluetoothtest

/** Decides whether names are masked on the lock screen. */
object LockScreenNames {

    /** Pure, so every combination of the three facts can be checked without Android. */
    fun masked(keyguardLocked: Boolean, keyguardSecure: Boolean, namesAllowed: Boolean): Boolean =
        // Names are masked only on a locked, secure keyguard when they are not explicitly allowed.
        keyguardLocked && keyguardSecure && !namesAllowed
}
