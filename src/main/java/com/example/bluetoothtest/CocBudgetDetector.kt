package com.example.bluetoothtest

import kotlin.ranges.coerceAtLeast

/**
 * Example, record lastPsm 0x85 at boot 3: listening on 0x86 at boot 3 is the same process; 0x85,
 * or boot 4, is new.
 */
object CocBudgetDetector {
    const val PSM_MIN = 0x0080
    const val PSM_MAX = 0x00FF

    fun validPsm(psm: Int): Boolean = psm in PSM_MIN..PSM_MAX

    /**
     * What the in-memory count becomes at start when [record] is inspected.
     * A same-boot record restores the previous count; anything else starts at zero.
     */
    fun carriedAtStart(
        record: CocBudgetRecord?,
        bootCount: Int,
    ): Int =
        if (record != null && record.bootCount == bootCount) record.count.coerceAtLeast(0) else 0

    /**
     * A new Bluetooth process is assumed when there is no record, the boot changed, or the PSM
     * did not increase past the last one recorded.
     */
    fun newBluetoothProcess(
        record: CocBudgetRecord?,
        psm: Int,
        bootCount: Int,
    ): Boolean = record == null || record.bootCount != bootCount || psm <= record.lastPsm
}
