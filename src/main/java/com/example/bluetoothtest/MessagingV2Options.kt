package com.example.bluetoothtest

/**
 * UI-side wiring for the messaging options: benchmark runs apply the launch
 * extras, default runs apply the persisted choices to the live node.
 */
object MessagingV2Options {
    /**
     * Volatile because writes come from configure and applyChoices and other threads read the
     * value.
     */
    @Volatile var current: MessagingV2AttachOptions = MessagingV2AttachOptions()

    /** Launch extra for read receipts in benchmark runs. */
    const val EXTRA_READ_RECEIPTS = "test_mv2_read_receipts"
    @Volatile var readReceipts: Boolean = false

    /**
     * Set once by configure. In benchmark runs it makes applyChoices a no-op, so the launch extras
     * stay in force.
     */
    @Volatile private var benchmark = false

    fun configure(
        benchmarkLaunch: Boolean,
        int: (String) -> Int?,
        bool: (String) -> Boolean?,
        stored: MessagingV2UserChoices = MessagingV2UserChoices(),
    ) {
        benchmark = benchmarkLaunch
        if (benchmarkLaunch) {
            current = MessagingV2AttachOptions.fromExtras(int, bool)
            readReceipts = bool(EXTRA_READ_RECEIPTS) ?: false
        } else {
            current = MessagingV2AttachOptions(stored.autoDownloadMb)
            readReceipts = stored.readReceipts
        }
    }

    /** Apply the settings rows live (non-benchmark runs only). */
    fun applyChoices(choices: MessagingV2UserChoices) {
        if (benchmark) return
        current = current.copy(autoDownloadMb = choices.autoDownloadMb)
        readReceipts = choices.readReceipts
        // When no node is open, only the fields above change.
        StoreForwardRuntime.nodeIfOpen()?.v2?.let { v2 ->
            v2.readReceipts = readReceipts
            v2.autoDownloadMaxBytes = current.autoDownloadBytes
        }
    }
}
