package com.example.bluetoothtest

import android.os.SystemClock

/**
 * Состояние helper-стороны relayed seek: бюджеты, кэш отказов и плохие адреса, на часах
 * `elapsedRealtime`.
 */
object RelaySeekHelperState {

    /**
     * Process-wide singletons, so all helper seeks share one budget set and one fail cache.
     * elapsedRealtime keeps counting through sleep.
     */
    val budgets: RelaySeekBudgets = RelaySeekBudgets(clock = { SystemClock.elapsedRealtime() })

    val failCache: RelaySeekFailCache = RelaySeekFailCache(clock = { SystemClock.elapsedRealtime() })

    val badAddresses: RelaySeekBadAddresses = RelaySeekBadAddresses()
}
