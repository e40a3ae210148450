package com.example.bluetoothtest

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log

/**
 * Persists the registration count so it can carry over to the next start within the same boot.
 * Gated twice: leaky predicate AND `ledgerPersist`. A non-leaky device never touches the disk.
 */
object CocBudget {
    private const val PREFS = "coc_budget"
    private const val KEY_COUNT = "count"
    private const val KEY_PSM = "last_psm"
    private const val KEY_BOOT = "boot_count"

    @Volatile
    private var context: Context? = null

    /**
     * Re-evaluated on every call, so everything here is a no-op before install() sets the context
     * or while ledgerPersist is off.
     */
    private val active: Boolean
        get() = CocAvailabilitySwitches.ledgerPersist && context != null &&
            DeviceFamilyPolicy.leCocServerLeaks(DeviceTraits.current())

    private fun bootCount(context: Context): Int =
        // -1 when the boot count can't be read.
        runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT) }
            .getOrDefault(-1)

    private fun prefs(): SharedPreferences? = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun load(): CocBudgetRecord? {
        val prefs = prefs() ?: return null
        // A record exists only once KEY_PSM has been written; a missing count or boot reads as 0
        // or -1.
        if (!prefs.contains(KEY_PSM)) return null
        return CocBudgetRecord(
            lastPsm = prefs.getInt(KEY_PSM, -1),
            count = prefs.getInt(KEY_COUNT, 0),
            bootCount = prefs.getInt(KEY_BOOT, -1),
        )
    }

    private fun store(record: CocBudgetRecord) {
        prefs()?.edit()
            ?.putInt(KEY_PSM, record.lastPsm)
            ?.putInt(KEY_COUNT, record.count)
            ?.putInt(KEY_BOOT, record.bootCount)
            ?.apply()
    }

    /** Carries the stored count of the same boot forward into the ledger. */
    fun install(
        context: Context,
        ledger: CocRegistrationLedger,
    ) {
        // Set before the active check so later calls can see it; the application context avoids
        // holding an Activity.
        this.context = context.applicationContext
        if (!active) return
        val boot = bootCount(context)
        val last = load()
        val carried = CocBudgetDetector.carriedAtStart(last, boot)
        ledger.carry(carried)
        log("event=load | lastPsm=${last?.lastPsm ?: -1} | carried=$carried | bootSame=${last?.bootCount == boot}")
    }

    /** Records a listen on [psm], resetting the ledger when a new Bluetooth process is detected. */
    fun onListen(
        psm: Int,
        ledger: CocRegistrationLedger,
    ) {
        // A PSM outside 0x80..0xFF is ignored and leaves the record unchanged.
        if (!active || !CocBudgetDetector.validPsm(psm)) return
        val context = this.context ?: return
        val boot = bootCount(context)
        // Loaded before store() below overwrites lastPsm, so the next listen compares against this
        // psm.
        val last = load()
        val newProcess = CocBudgetDetector.newBluetoothProcess(last, psm, boot)
        // A fresh Bluetooth process inherits no count.
        if (newProcess) ledger.carry(0)
        val count = ledger.count
        store(CocBudgetRecord(psm, count, boot))
        val settings = CocAutoGatt.current
        log(
            "event=listen | psm=$psm | lastPsm=${last?.lastPsm ?: -1} | " +
                "bluetoothProcess=${if (newProcess) "new" else "same"} | " +
                "count=$count | threshold=${settings.threshold} | thresholdActive=${settings.thresholdActive}",
        )
    }

    /** Updates the stored count, if a record exists. */
    fun onCount(count: Int) {
        if (!active) return
        // No-op until a listen has stored a record.
        val last = load() ?: return
        store(last.copy(count = count))
    }

    fun clear(reason: String) {
        if (!active) return
        // With the record gone, the next listen is treated as a new Bluetooth process.
        prefs()?.edit()?.clear()?.apply()
        log("event=clear | reason=$reason")
    }

    private fun log(body: String) {
        Log.i("BluetoothVideo", "${if (BuildConfig.DEBUG) "BENCHMARK " else ""}coc_budget: $body")
    }
}
