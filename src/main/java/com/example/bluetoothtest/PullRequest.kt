/*
 * Carries a request to pull one segment of a transfer, along with its summary entry.
 */
package com.example.bluetoothtest

class PullRequest(
    val transferId: String,
    val segmentIndex: Int,
    val entry: SummaryEntry
)
