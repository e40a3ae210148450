package com.example.bluetoothtest

import android.bluetooth.BluetoothSocketException
import android.os.Build

/**
 * Reads `BluetoothSocketException` error codes (Android 14+) from a failure
 * and its causes, classifies them, and formats the CoC connect failure line.
 */
object CocSocketErrors {
    /** How many levels of the cause chain are searched for an error code. */
    private const val MAX_CAUSE_DEPTH = 6

    /** Maps a platform socket error code to a failure class. */
    fun classify(code: Int): CocFailureKind = when (code) {
        // Any code not listed here falls into OTHER.
        2 -> CocFailureKind.ACL_FAILURE
        3, 4, 5, 6, 7 -> CocFailureKind.SECURITY_MISMATCH
        12 -> CocFailureKind.CAPACITY
        13 -> CocFailureKind.STALE_PSM
        14 -> CocFailureKind.TIMEOUT
        15, 16, 17, 18, 19, 20, 21 -> CocFailureKind.LOCAL_STACK
        else -> CocFailureKind.OTHER
    }

    /** First error code found on [error] or its causes; null below Android 14. */
    fun errorCodeOf(
        error: Throwable,
        sdk: Int = Build.VERSION.SDK_INT,
        codeOf: (Throwable) -> Int? = ::platformErrorCode,
    ): Int? {
        // Error codes exist only from API 34; sdk and codeOf can be passed in to check this path.
        if (sdk < 34) return null
        var current: Throwable? = error
        var depth = 0
        // At most six throwables are checked, the error and five causes, which also ends a cyclic
        // cause chain.
        while (current != null && depth++ < MAX_CAUSE_DEPTH) {
            // The outermost code wins when several levels carry one.
            codeOf(current)?.let { return it }
            current = current.cause
        }
        return null
    }

    /**
     * Checks the real SDK again because the exception class is absent before API 34, whatever sdk
     * errorCodeOf was given.
     */
    private fun platformErrorCode(error: Throwable): Int? =
        if (Build.VERSION.SDK_INT >= 34 && error is BluetoothSocketException) error.errorCode else null

    fun describe(
        error: Throwable,
        sdk: Int = Build.VERSION.SDK_INT,
        codeOf: (Throwable) -> Int? = ::platformErrorCode,
    ): String {
        val code = errorCodeOf(error, sdk, codeOf) ?: return "errorCode=none"
        return "errorCode=$code | errorKind=${classify(code).label}"
    }

    /** Benchmark line for a failed or timed-out CoC connect, with the suggested next action. */
    fun failureLine(owner: String, error: Throwable, elapsedMs: Long, boundMs: Long, timedOut: Boolean): String {
        val detail = describe(error)
        val code = errorCodeOf(error)
        // A timeout overrides any error code; without a code, or with an unmapped one, the action
        // is retry.
        val action = if (timedOut) {
            "close_and_fallback"
        } else {
            when (code?.let { classify(it) }) {
                CocFailureKind.STALE_PSM -> "reread_psm"
                CocFailureKind.SECURITY_MISMATCH -> "no_retry_same_way"
                CocFailureKind.CAPACITY -> "back_off"
                else -> "retry"
            }
        }
        return "BENCHMARK coc_connect: owner=$owner | outcome=${if (timedOut) "timeout" else "failed"} | " +
            "elapsedMs=$elapsedMs | boundMs=$boundMs | $detail | action=$action | " +
            "error=${error.javaClass.simpleName}: ${error.message}"
    }
}
