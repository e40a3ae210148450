package com.example.bluetoothtest

import java.util.UUID

/** Stream-scoped key distributed only inside existing per-receiver end-to-end sessions. */
internal data class BroadcastGroupKey(
    val streamId: UUID,
    val epoch: Long,
    val key: ByteArray
) {
    init {
        // Decoded keys are validated here too, so a zero epoch or wrong key length is rejected.
        require(epoch > 0L)
        require(key.size == 32)
    }
}
