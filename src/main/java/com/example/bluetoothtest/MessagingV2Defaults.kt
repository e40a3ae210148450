/*
 * Holds the compile-time default, true, for enabling messaging v2.
 */
package com.example.bluetoothtest

object MessagingV2Defaults { const val ENABLED = true }
