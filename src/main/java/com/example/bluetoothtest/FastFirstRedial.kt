package com.example.bluetoothtest

/**
 * Earlier redial for a first connect attempt that closed as a fast establishment failure.
 *
 * `attemptElapsedMs` is the connect attempt's age at the close. A negative value means the caller
 * had no local baseline and therefore no fast-fail evidence.
 */
object FastFirstRedial {
    /**
     * A fixed 200 ms, shorter than the 300 ms base spacing used on later fast-fail redials.
     */
    const val DELAY_MS = 200L

    fun delayMs(
        enabled: Boolean,
        attempt: Int,
        status: Int?,
        attemptElapsedMs: Long,
    ): Long? = DELAY_MS.takeIf {
        enabled &&
            attempt == 1 &&
            attemptElapsedMs >= 0 &&
            ConnectDurationClass.isFastEstablishment(status, attemptElapsedMs)
    }

    fun line(
        link: String,
        peerTail: String,
        attemptElapsedMs: Long,
        delayMs: Long,
        ordinaryDelayMs: Long,
    ): String =
        "BENCHMARK fast_first_redial: link=$link | peer=...$peerTail | failedAttempt=1 | attemptMs=$attemptElapsedMs | delayMs=$delayMs | ordinaryDelayMs=$ordinaryDelayMs"

}
