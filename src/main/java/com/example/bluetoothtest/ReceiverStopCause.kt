/*
 * Records why a receiver stopped as a kind plus a signature "KIND|detail", with the detail taken
 * from the error or fixed join-timeout text.
 */
package com.example.bluetoothtest

internal data class ReceiverStopCause(val kind: ReceiverStopKind, val signature: String) {
    /**
     * Every kind except LOCAL_MEDIA retries on its own.
     */
    val retriesAutomatically: Boolean get() = kind != ReceiverStopKind.LOCAL_MEDIA

    companion object {
        fun of(kind: ReceiverStopKind, error: Throwable): ReceiverStopCause =
            ReceiverStopCause(kind, "${kind.name}|${failureSignature(error)}")

        fun joinTimeout(): ReceiverStopCause =
            ReceiverStopCause(ReceiverStopKind.JOIN_TIMEOUT, "JOIN_TIMEOUT|parent did not connect")
    }
}
