package com.example.bluetoothtest

/** GATT_ERROR (0x85): the stack's generic connect failure; hidden in the SDK. */
const val GATT_ERROR = 133

/** The message prefixes of a failed GATT video connection. */
val GATT_VIDEO_CONNECTION_FAILURES: List<String> = listOf(
    "GATT video connection failed (status ",
    "GATT video receiver disconnected (status ",
)

private val SETUP_STATUS = Regex("\\(status (-?\\d+)\\)")

/** The setup status a failure message carries as "(status N)", or null. */
fun leSetupStatus(message: String?): Int? =
    message?.let { SETUP_STATUS.find(it) }?.groupValues?.get(1)?.toIntOrNull()

/** Whether [message] is a connect failure (one of [prefixes]) with a status in [retryableStatuses]. */
fun isRetryableLeSetupStatus(
    message: String?,
    retryableStatuses: Set<Int>,
    prefixes: List<String>,
): Boolean {
    if (message == null || prefixes.none { message.startsWith(it) }) return false
    return leSetupStatus(message) in retryableStatuses
}

/** Whether a GATT video failure is one the retry ladder's statuses allow to be retried. */
fun isRetryableGattVideoFailure(message: String?, retryableStatuses: Set<Int>): Boolean =
    isRetryableLeSetupStatus(message, retryableStatuses, GATT_VIDEO_CONNECTION_FAILURES)

/**
 * Whether a failed setup attempt may be retried: it must be [retryable], below [maxAttempts],
 * and leave [roomNeededMs] before the deadline ([remainingMs], null when there is none). A status
 * other than 133 means the link got past establishment; such a failure gets one retry in all
 * ([extendedRetries] counts those already granted).
 */
fun leSetupRetryAllowed(
    message: String?,
    attempt: Int,
    maxAttempts: Int,
    retryable: Boolean,
    extendedRetries: Int,
    roomNeededMs: Long,
    remainingMs: Long?,
): Boolean {
    if (!retryable || attempt >= maxAttempts) return false
    if (remainingMs != null && remainingMs < roomNeededMs) return false
    val status = leSetupStatus(message)
    return status == null || status == GATT_ERROR || extendedRetries < 1
}

/** The status line shown before a retry, e.g. "GATT video failed (status 133); retrying once". */
fun leSetupRetryNotice(linkNotice: String, message: String?, retrying: String): String {
    val status = leSetupStatus(message)
    return if (status != null) "$linkNotice failed (status $status); $retrying" else "$linkNotice failed; $retrying"
}
