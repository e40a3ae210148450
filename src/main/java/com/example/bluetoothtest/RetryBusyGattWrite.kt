package com.example.bluetoothtest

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
): BusyWriteOutcome {
    var result = write()
    if (policy == null) return BusyWriteOutcome(result, 0)
    val startedNs = nowNs()
    var retries = 0
    while (result == statusBusy && !isClosed()) {
        if (wedgeCheck?.wedged() == true) return BusyWriteOutcome(result, retries, wedged = true)
        if ((nowNs() - startedNs) / 1_000_000L >= policy.retryWindowMs) break
        sleep(policy.retryIntervalMs)
        result = write()
        retries++
    }
    return BusyWriteOutcome(result, retries)
}
