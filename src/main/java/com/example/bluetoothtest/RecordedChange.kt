package com.example.bluetoothtest

/** A recorded link change of [kind] at [atMs]. */
data class RecordedChange(
    val kind: LinkChangeKind,
    val atMs: Long,
)
