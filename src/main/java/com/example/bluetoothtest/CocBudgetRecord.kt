package com.example.bluetoothtest

/** The last listen this device recorded. */
data class CocBudgetRecord(
    val lastPsm: Int,
    // The ledger count last stored.
    val count: Int,
    // Settings.Global.BOOT_COUNT at that listen.
    val bootCount: Int,
)
