package com.example.bluetoothtest

/** Result of reading the current P2P group. */
sealed class GroupRead {
    data class Present(val group: P2pGroup) : GroupRead()
    object Absent : GroupRead()
    /**
     * Neither Present nor Absent could be established. groupFormed is carried alongside.
     */
    data class Unknown(val groupFormed: Boolean) : GroupRead()
}
