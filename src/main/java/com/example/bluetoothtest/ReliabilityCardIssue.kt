package com.example.bluetoothtest

import android.content.Intent

/**
 * One Settings card's worth of issue data: the short [title], the full [guidance] text, and the
 * optional [settingsIntent] that opens the matching Android screen.
 */
data class ReliabilityCardIssue(val title: String, val guidance: String, val settingsIntent: Intent?)
