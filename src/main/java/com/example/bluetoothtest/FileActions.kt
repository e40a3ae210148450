/*
 * Holds the actions and icon category that FileActionPolicy derived for one file row.
 */
package com.example.bluetoothtest

class FileActions(
    val sniff: SniffResult,
    val canOpen: Boolean,
    val openMime: String?,
    val saveWarning: WarnLevel,
    val canPreview: Boolean,
    val iconCategory: SniffCategory,
)
