package com.example.bluetoothtest

/** The end of a write retried while the stack reported busy: its last [result] and how often it retried. */
internal data class GattBusyWrite(val result: Int, val retries: Int, val wedged: Boolean)

/**
 * Issues [write] and, while it answers [statusBusy], retries every [GattWriteBusyRetry.retryIntervalMs]
 * for at most [GattWriteBusyRetry.retryWindowMs]. Without a [policy] the first answer stands. A
 * busy answer that [wedgeCheck] calls wedged (nothing of ours in flight, no other local holder)
 * ends the retries at once.
 */
internal fun retryBusyGattWrite(
    statusBusy: Int,
    policy: GattWriteBusyRetry?,
    write: () -> Int,
    sleep: (Long) -> Unit,
    nowNs: () -> Long,
    isClosed: () -> Boolean,
    wedgeCheck: BusyWedgeCheck?,
): GattBusyWrite {
    var result = write()
    if (policy == null) return GattBusyWrite(result, 0, false)
    val startedNs = nowNs()
    var retries = 0
    while (result == statusBusy && !isClosed()) {
        if (wedgeCheck?.wedged() == true) return GattBusyWrite(result, retries, true)
        if ((nowNs() - startedNs) / 1_000_000L >= policy.retryWindowMs) break
        sleep(policy.retryIntervalMs)
        result = write()
        retries++
    }
    return GattBusyWrite(result, retries, false)
}
