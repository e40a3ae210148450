package com.example.bluetoothtest

import android.os.Build

/**
 * PHY isteğinden sonraki bekleyişin zamanlaması:
 *  - [firstPollMs]    — ilk `readPhy` yoklamasının yapıldığı an;
 *  - [pollIntervalMs] — sonraki yoklama aralığı;
 *  - [deadlineMs]     — yoklamanın bırakıldığı an.
 */
data class PhyWaitPlan(
    val firstPollMs: Long,
    val pollIntervalMs: Long,
    val deadlineMs: Long,
) {
    init {
        // A positive interval keeps pollOffsets from looping forever, and a deadline at or after
        // the first poll yields at least one offset.
        require(firstPollMs > 0 && pollIntervalMs > 0 && deadlineMs >= firstPollMs)
    }

    // Yoklama ofsetleri (firstPoll, +interval, …, deadline içinde kalanlar).
    // NORDIC: 1000. Android 13: 200, 600, 1000, 1400, 1800.
    fun pollOffsets(): List<Long> = buildList {
        var t = firstPollMs
        // The deadline is inclusive, so NORDIC's 1000 ≤ 1000 still polls once.
        while (t <= deadlineMs) {
            add(t)
            t += pollIntervalMs
        }
    }

    companion object {
        /**
         * The deadline equals the first poll, so the 500 ms interval is never used.
         */
        val NORDIC = PhyWaitPlan(firstPollMs = 1000, pollIntervalMs = 500, deadlineMs = 1000)

        /** Android 13 onPhyUpdate backstop değerleri. */
        val ANDROID_13 = PhyWaitPlan(firstPollMs = 200, pollIntervalMs = 400, deadlineMs = 2000)

        /** Şeridin kararı PhyLinkPolicy'de verilir. */
        fun forDevice(sdkInt: Int, disabledPolicies: Set<String>): PhyWaitPlan =
            if (PhyLinkPolicy.phyCallbackBackstopActive(sdkInt, disabledPolicies)) ANDROID_13 else NORDIC

        /** Bu cihaz için aktif şerit. */
        fun current(): PhyWaitPlan = forDevice(Build.VERSION.SDK_INT, DeviceFamilyPolicy.switchedOff)
    }
}
