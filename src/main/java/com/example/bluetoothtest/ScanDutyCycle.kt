/*
 * Maps SDK level, scan mode and screen state to an expected scan window and interval in
 * milliseconds, then formats them as a diagnostic log line. duty picks from one of three tables by
 * SDK. afterTimeoutDuty reuses duty, forcing LOW_POWER on SDK 33 and above. line reports both
 * results together with ScanRenewalPolicy.windowMs.
 */
package com.example.bluetoothtest

object ScanDutyCycle {
    private const val LOW_POWER = 0
    private const val BALANCED = 1

    data class Duty(val windowMs: Int, val intervalMs: Int) {
        /**
         * Integer division truncates: 183/730 gives 18300 / 730 = 25.
         */
        val percent: Int get() = windowMs * 100 / intervalMs
        fun label(): String = "$windowMs/$intervalMs"
    }

    /**
     * Any mode other than 0 or 1 falls to an else row where window equals interval, giving 100
     * percent; SDKs below 28 use the last table.
     */
    fun duty(sdk: Int, scanMode: Int, screenOn: Boolean): Duty = when {
        sdk >= 33 -> when {
            // Screen-off LOW_POWER on SDK 33+ uses a 10240 ms interval, twice the 5120 used on SDK
            // 28–32.
            scanMode == LOW_POWER && !screenOn -> Duty(512, 10240)
            scanMode == BALANCED && !screenOn -> Duty(183, 730)
            scanMode == LOW_POWER -> Duty(140, 1400)
            scanMode == BALANCED -> Duty(183, 730)
            else -> Duty(100, 100)
        }
        sdk >= 28 -> when (scanMode) {
            LOW_POWER -> Duty(512, 5120)
            BALANCED -> Duty(1024, 4096)
            else -> Duty(4096, 4096)
        }
        else -> when (scanMode) {
            LOW_POWER -> Duty(500, 5000)
            BALANCED -> Duty(2000, 5000)
            else -> Duty(5000, 5000)
        }
    }

    fun afterTimeoutDuty(sdk: Int, scanMode: Int, screenOn: Boolean): Duty =
        if (sdk >= 33) duty(sdk, LOW_POWER, screenOn) else duty(sdk, scanMode, screenOn)

    fun line(sdk: Int, scanMode: Int, screenOn: Boolean, scanner: String): String {
        val duty = duty(sdk, scanMode, screenOn)
        val after = afterTimeoutDuty(sdk, scanMode, screenOn)
        return "scan_duty: scanner=$scanner | sdk=$sdk | mode=$scanMode" +
            " | screenOn=$screenOn | expectedWindowIntervalMs=${duty.label()}" +
            " | dutyPercent=${duty.percent} | timeoutWindowMs=${ScanRenewalPolicy.windowMs(sdk)}" +
            " | afterTimeoutWindowIntervalMs=${after.label()}"
    }
}
