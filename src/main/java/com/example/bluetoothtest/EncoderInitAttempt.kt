/*
 * Records one encoder setup attempt: the optional keys dropped, the priority flag and the reason.
 */
package com.example.bluetoothtest

data class EncoderInitAttempt(
    val encoder: String,
    val dropped: Set<EncoderOptionalKey>,
    val lowPriority: Boolean,
    val reason: String,
) {
    /**
     * Joins dropped labels with "+", printing "none" when the set is empty, and shows lowPriority
     * as 1 or 0.
     */
    fun describe(): String =
        "encoder=$encoder dropped=${dropped.joinToString("+") { it.label }.ifEmpty { "none" }} priority=${if (lowPriority) 1 else 0} reason=$reason"
}
