package com.example.bluetoothtest

/** Outcome of a P2P group operation. */
sealed class P2pResult {
    object Success : P2pResult()
    object Denied : P2pResult()
    object BadConfig : P2pResult()
    /**
     * Any other failure, with its numeric reason kept as given.
     */
    data class Failure(val reason: Int) : P2pResult()
    object NotVisible : P2pResult()
}
