package com.example.bluetoothtest

import android.content.Intent

/**
 * Debug-only advertising switches, set from launch extras.
 *
 * Outside debug builds every switch keeps its safe value: the boolean
 * switches stay on, [budgetCap] stays 0 and [quiesceStop] stays off.
 */
object AdvertisingSwitches {

    @Volatile
    var watchdogRestart: Boolean = true
        set(v) {
            // Outside debug builds every assignment stores true, so the switch cannot be turned
            // off.
            field = v || !BuildConfig.DEBUG
        }

    @Volatile
    var budgetPreempt: Boolean = true
        set(v) {
            field = v || !BuildConfig.DEBUG
        }

    @Volatile
    var stopSettle: Boolean = true
        set(v) {
            field = v || !BuildConfig.DEBUG
        }

    @Volatile
    var inPlaceKeepSet: Boolean = true
        set(v) {
            field = v || !BuildConfig.DEBUG
        }

    @Volatile
    var inPlaceBoost: Boolean = true
        set(v) {
            field = v || !BuildConfig.DEBUG
        }

    /** Simulated budget ceiling; 0 means none. */
    @Volatile
    var budgetCap: Int = 0
        set(v) {
            // Values outside 1..MAX_SIMULATED_CAP, and every value outside debug builds, become 0,
            // meaning no cap. For example, 9 becomes 0.
            field = if (BuildConfig.DEBUG &&
                v in 1..MAX_SIMULATED_CAP) {
                v
            } else {
                0
            }
        }

    /** Off by default and only honoured in debug builds. */
    @Volatile
    var quiesceStop: Boolean = false
        set(v) {
            // Outside debug builds this always stores false.
            field = v && BuildConfig.DEBUG
        }

    /**
     * Applies the switches from the launch extras; a missing extra restores
     * that switch's default.
     */
    fun applyLaunchExtras(intent: Intent?) {
        // A null intent leaves the current switches untouched, whereas a missing extra restores
        // the default.
        if (intent == null) return
        applyExtras(
            boolExtra = { key, default ->
                if (intent.hasExtra(key)) {
                    intent.getBooleanExtra(key, default)
                } else {
                    default
                }
            },
            intExtra = { key, default ->
                if (intent.hasExtra(key)) {
                    intent.getIntExtra(key, default)
                } else {
                    default
                }
            },
        )
    }

    /** Applies every switch from the given lookups. */
    fun applyExtras(
        boolExtra: (String, Boolean) -> Boolean,
        intExtra: (String, Int) -> Int,
    ) {
        // Every switch is reassigned, so a launch sets the whole state rather than a delta.
        watchdogRestart = boolExtra("test_adv_watchdog", true)
        budgetPreempt = boolExtra("test_adv_preempt", true)
        stopSettle = boolExtra("test_adv_stop_settle", true)
        inPlaceKeepSet = boolExtra("test_adv_inplace_keep_set", true)
        inPlaceBoost = boolExtra("test_adv_inplace_boost", true)
        budgetCap = intExtra("test_adv_budget_cap", 0)
        quiesceStop = boolExtra("test_adv_quiesce_stop", false)
    }

    /**
     * Goes through the setters, so the debug-build clamping still applies.
     */
    fun reset() {
        applyExtras(
            boolExtra = { _, default -> default },
            intExtra = { _, default -> default },
        )
    }

    /** Largest simulated budget cap accepted. */
    const val MAX_SIMULATED_CAP = 8
}
