package com.example.bluetoothtest

/**
 * Outcome of a private call, with its label resource.
 */
enum class CallResult(val labelRes: Int) {
    /**
     * Each entry needs its matching string resource for labelRes.
     */
    ANSWERED(R.string.recent_answered),
    MISSED(R.string.recent_missed),
    DECLINED(R.string.recent_declined),
    NO_ANSWER(R.string.recent_no_answer),
    FAILED(R.string.recent_failed)
}
