/*
 * Holds debug-only PHY test switches and resolves radio-dependent test arms from launch data.
 * applyFlags reads each switch by name through any Boolean source, and applyLaunchExtras supplies
 * that source from an Intent. radioArms turns string and flag lookups into an immutable RadioArms
 * value, and applyRadioArms copies that value into DebugTunables. The switches and the radio arms
 * are set by separate calls, so both apply methods must be called to configure everything.
 */
package com.example.bluetoothtest

import android.content.Intent

/**
 * PHY denemelerinin debug anahtarları. Her setter `value && BuildConfig.DEBUG`
 * yazar; release'te anahtarlar hep false kalır.
 */
object PhySwitches {
    /**
     * Volatile makes a switch written on one thread visible to readers on other threads without
     * extra locking.
     */
    @Volatile
    var call1mFirst: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    @Volatile
    var own2mMemory: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    @Volatile
    var slow2mInPlace: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    @Volatile
    var call1mFirstCoc: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    @Volatile
    var call1mFirstLinkLimit: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    @Volatile
    var linkChangeRollback: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    @Volatile
    var llGate: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    @Volatile
    var priorityReassert: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Anahtarları verilen bayrak kaynağından okur (Android'den bağımsız). */
    fun applyFlags(flag: (String) -> Boolean) {
        // Each assignment goes through the masking setter, so a true flag still stores false when
        // BuildConfig.DEBUG is false.
        call1mFirst = flag("test_call_1m_first")
        call1mFirstCoc = flag("test_call_1m_first_coc")
        call1mFirstLinkLimit = flag("test_call_1m_first_link_limit")
        llGate = flag("test_ll_gate")
        linkChangeRollback = flag("test_link_change_rollback")
        priorityReassert = flag("test_priority_reassert")
        own2mMemory = flag("test_own_2m_memory")
        slow2mInPlace = flag("test_slow_2m_in_place")
        // Radyo bağlı kollar burada değil; bkz. [radioArms].
    }

    /** Anahtarları launch intent'inin boolean extra'larından okur. */
    fun applyLaunchExtras(intent: Intent) {
        // An absent extra reads as false, so every switch is rewritten on each call and no earlier
        // value survives.
        applyFlags { name -> intent.getBooleanExtra(name, false) }
    }

    /** Radyo bağlı kolların okuduğu extra anahtarları. */
    val RADIO_ARM_EXTRAS: List<String> = listOf(
        "test_gatt_phy_split",
        "test_adaptive_phy_split",
        "test_adaptive_phy_split_dir",
        "test_phy_after_auth",
        "test_phy_direction_split",
    )

    /** Radyo bağlı kollar — yalnız debug'da çözülür; aksi halde varsayılanlar.
     *  Adaptif bölme açık ama yönü çözülemezse TX_2M_RX_1M kullanılır. */
    fun radioArms(
        debug: Boolean,
        string: (String) -> String?,
        flag: (String) -> Boolean,
    ): RadioArms {
        // Outside debug, callers get the defaults: both splits null and both booleans false.
        if (!debug) return RadioArms()
        return RadioArms(
            gattPhySplit = GattPhySplit.fromDebugValue(string("test_gatt_phy_split")),
            adaptivePhySplit = if (flag("test_adaptive_phy_split")) {
                // With the adaptive flag on and a direction that resolves to null, the Elvis
                // fallback picks TX_2M_RX_1M.
                GattPhySplit.fromDebugValue(string("test_adaptive_phy_split_dir"))
                    ?: GattPhySplit.TX_2M_RX_1M
            } else {
                // With the adaptive flag off, any direction extra is ignored.
                null
            },
            phyAfterAuth = flag("test_phy_after_auth"),
            phyDirectionSplit = flag("test_phy_direction_split"),
        )
    }

    /** [radioArms]'ın çözdüğü kollar. */
    data class RadioArms(
        val gattPhySplit: GattPhySplit? = null,
        val adaptivePhySplit: GattPhySplit? = null,
        val phyAfterAuth: Boolean = false,
        val phyDirectionSplit: Boolean = false,
    )

    fun applyRadioArms(intent: Intent) {
        /**
         * getStringExtra yields null for a missing key.
         */
        val arms = radioArms(BuildConfig.DEBUG, intent::getStringExtra) { intent.getBooleanExtra(it, false) }
        /**
         * All four DebugTunables fields are assigned on every call, including null or false, so
         * values from an earlier launch do not carry over.
         */
        DebugTunables.experimentalPhySplit = arms.gattPhySplit
        DebugTunables.adaptivePhySplit = arms.adaptivePhySplit
        DebugTunables.phyAfterAuth = arms.phyAfterAuth
        DebugTunables.phyDirectionSplit = arms.phyDirectionSplit
    }
}
