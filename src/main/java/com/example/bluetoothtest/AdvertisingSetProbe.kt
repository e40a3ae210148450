package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.Build
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * [run] starts up to `max` advertising sets and reports how many started
 * before the first refusal.
 *
 * Callbacks are held and the verdict is derived from them, so anything this
 * tool started is still stopped before it returns.
 */
object AdvertisingSetProbe {

    /** Free sets observed by the most recent run, or null before any run. */
    @Volatile var lastFree: Int? = null

    fun run(adapter: BluetoothAdapter, max: Int = 4, timeoutSeconds: Long = 3): Int {
        // With no LE advertiser, the probe counts zero free sets and still records that in
        // lastFree.
        val advertiser: BluetoothLeAdvertiser = adapter.bluetoothLeAdvertiser ?: run {
            lastFree = 0
            return 0
        }

        val budget = AdvertisingBudget.shared
        // Let stops that are still pending settle before counting free slots.
        if (AdvertisingPolicy.stopSettleOn()) budget.awaitPendingStops()

        // Taken before this run acquires any set, so it reflects only sets owned by others.
        val ownedNow = budget.owned()
        val statuses = mutableListOf<Int>()
        val callbacks = mutableListOf<AdvertisingSetCallback>()
        val started = mutableListOf<AdvertisingSetCallback>()

        try {
            for (i in 0 until max) {
                val latch = CountDownLatch(1)
                // Stays -1 if nothing reports before the timeout; -1 is not ADVERTISE_SUCCESS, so
                // a timeout also ends the probe.
                var status = -1
                val callback = object : AdvertisingSetCallback() {
                    override fun onAdvertisingSetStarted(
                        advertisingSet: AdvertisingSet?,
                        txPower: Int,
                        res: Int,
                    ) {
                        status = res
                        latch.countDown()
                    }

                    // Report the platform's stop confirmation to the budget.
                    override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
                        budget.noteStopped(this)
                    }
                }
                // Recorded before the start request, so the finally block also stops sets whose
                // start timed out or is still pending.
                callbacks += callback
                EncoderBenchGuard.check("TitleAdvertiser.extra")

                var startStatus: Int? = null

                if (AdvertisingPolicy.budgetOn() && budget.simulatedRefusal()) {
                    // Fabricate the refusal the platform would give -
                    // `TOO_MANY_ADVERTISERS` (2), which also ends the loop
                    // below.
                    startStatus = AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
                } else {

                val params = AdvertisingSetParameters.Builder()
                    .setLegacyMode(true)
                    .setConnectable(false)
                    .setScannable(false)
                    .setInterval(AdvertisingSetParameters.INTERVAL_HIGH)
                    .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_ULTRA_LOW)
                    .build()
                val data = AdvertiseData.Builder().build()
                if (AdvertisingPolicy.nonThrowingStart()) {
                    startStatus = AdvertisingStart.request(advertiser, params, data, null, callback)
                } else {
                    runCatching {
                        advertiser.startAdvertisingSet(params, AdvertiseData.Builder().build(), null, null, null, callback)
                    }.onFailure { _ ->
                        startStatus = AdvertisingStart.STATUS_THREW
                    }
                }
                }

                // A locally produced status releases the latch at once instead of waiting out the
                // timeout. A null status means the request went out and the callback decides.
                if (startStatus != null) {
                    status = startStatus!!
                    latch.countDown()
                }

                latch.await(timeoutSeconds, TimeUnit.SECONDS)
                statuses += status

                // The first refusal ends the probe.
                if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) break
                started += callback
                budget.acquire(callback, AdvertisingSetRole.PROBE)
            }
        } finally {
            // Every callback is released. Only sets that reported success get noteStopRequested,
            // so the budget awaits a stop confirmation only for those.
            callbacks.forEach { callback ->
                budget.release(callback)
                if (callback in started) budget.noteStopRequested(callback)
                // A failing stop is swallowed so the remaining sets are still stopped.
                runCatching { advertiser.stopAdvertisingSet(callback) }
            }
        }

        // The loop breaks at the first non-success, so this is the success count. For statuses
        // 0,0,2, free is 2.
        val free = statuses.takeWhile { it == AdvertisingSetCallback.ADVERTISE_SUCCESS }.size
        lastFree = free

        val refusedStatus = statuses.firstOrNull { it != AdvertisingSetCallback.ADVERTISE_SUCCESS }
        val refusedByCap = refusedStatus == AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
        if (AdvertisingPolicy.budgetOn()) {
            budget.noteProbe(free = free, ownedNow = ownedNow, refused = refusedByCap)
            // Refused by the cap while the budget owns nothing at all.
            if (refusedByCap && free == 0 && ownedNow == 0) {
                budget.noteRefused(AdvertisingSetRole.PROBE, refusedStatus ?: 0, 0, Build.VERSION.SDK_INT)
            }
        }

        // Adapter capabilities give the verdict context; a read that throws
        // is logged as null.
        val statusesText = statuses.joinToString(",")
        Log.i(
            "BluetoothVideo",
            "BENCHMARK adv_set_probe: free=$free | max=$max | statuses=$statusesText | " +
                "owned=$ownedNow | " +
                "extAdv=${runCatching { adapter.isLeExtendedAdvertisingSupported }.getOrNull()} | " +
                "multiAdv=${runCatching { adapter.isMultipleAdvertisementSupported }.getOrNull()} | " +
                "maxAdvData=${runCatching { adapter.leMaximumAdvertisingDataLength }.getOrNull()}",
        )
        return free
    }
}
