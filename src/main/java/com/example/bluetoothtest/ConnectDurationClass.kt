package com.example.bluetoothtest

/**
 * How long a failed connect attempt took to die, and which kind of failure
 * that makes it.
 */
enum class ConnectDurationClass(val label: String) {
    /** Failed quickly (≤ [FAST_MAX_MS]) with an establishment status. */
    FAST_ESTABLISH_FAILURE("fast_0x3e"),

    /** Died close to our own attempt deadline. */
    OWN_DEADLINE("own_deadline"),

    /** Died around 30 s with status 133 or 147: the stack's own timeout, not our deadline. */
    STACK_30S_TIMEOUT("stack_30s_timeout"),

    /**
     * No status at all, or a status outside every window.
     */
    OTHER("other"),
    ;

    companion object {
        /** The upper edge of a fast death. */
        const val FAST_MAX_MS = 1_500L

        /** The statuses of a failed establishment: 133 (0x85) and 62 (0x3e). */
        val ESTABLISHMENT_STATUSES: Set<Int> =
            setOf(133, 62)

        fun isFastEstablishment(
            status: Int?,
            elapsedMs: Long,
        ): Boolean = status != null && status in ESTABLISHMENT_STATUSES && elapsedMs <= FAST_MAX_MS

        fun classify(
            status: Int?,
            elapsedMs: Long,
            ownDeadlineMs: Long,
        ): ConnectDurationClass =
            when {
                // Without a status even a fast or near-deadline death is OTHER.
                status == null -> OTHER

                // The stack's ~30 s timeout.
                elapsedMs in 28_000L..32_500L &&
                    (status == 133 || status == 147) ->
                    STACK_30S_TIMEOUT

                // Checked before the deadline window, so a short ownDeadlineMs cannot claim a fast
                // establishment failure.
                isFastEstablishment(status, elapsedMs) -> FAST_ESTABLISH_FAILURE

                // Close to our own deadline.
                elapsedMs in (ownDeadlineMs - 1_000L)..(ownDeadlineMs + FAST_MAX_MS) ->
                    OWN_DEADLINE

                else -> OTHER
            }
    }
}
