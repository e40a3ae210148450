package com.example.bluetoothtest

import android.content.Context

/**
 * Pluggable provider of the Settings "Reliability" card's detected issues (see
 * [ReliabilityUiBackend]). The default is [CoreReliabilityUi].
 */
interface ReliabilityUi {
    /**
     * Current issues as displayable [ReliabilityCardIssue]s. An empty list means no displayable
     * issues right now.
     */
    fun issues(context: Context): List<ReliabilityCardIssue>
}
