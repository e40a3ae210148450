/*
 * Closed set of per-item results, so a when over them can be exhaustive. Payload-free cases are
 * singleton objects; the others carry only what that case needs, such as a reason or a count.
 */
package com.example.bluetoothtest

sealed interface StoreForwardCompletion {
    data class V2Segment(
        val transferId: String,
        val index: Int,
        val completedFile: Boolean,
        val damaged: Boolean = false,
    ) : StoreForwardCompletion
    data class V2Message(val message: ThreadMessage) : StoreForwardCompletion
    data class V2Receipts(val applied: Int, val ignored: Int) : StoreForwardCompletion
    data object V2Duplicate : StoreForwardCompletion
    data class Opened(val message: ArchivedMessage) : StoreForwardCompletion
    data object PendingContact : StoreForwardCompletion
    data class Deferred(val reason: String) : StoreForwardCompletion
    data class Rejected(val reason: String) : StoreForwardCompletion
    data object Carried : StoreForwardCompletion
    data class ReceiptOpened(val forBundleHex: String) : StoreForwardCompletion
}
