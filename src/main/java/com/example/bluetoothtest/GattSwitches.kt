package com.example.bluetoothtest

import android.content.Intent

/**
 * Debug-only switches for GATT transport experiments. Release builds
 * (BuildConfig.DEBUG false) keep every field at its shipping default; the debug
 * launch intent cannot change them in release.
 */
object GattSwitches {
    private const val MAX_SETTLE_MS = 3000
    private const val MAX_WINDOW_BYTES = 262144
    private const val MAX_WINDOW_KBPS = 2000

    /**
     * `adb shell am start -n <pkg>/.MainActivity --es test_gatt_busy_wedge recover`
     * turns on the busy-wedge recovery (value matched case-insensitively).
     * Off by default; forced off in release builds.
     */
    @Volatile
    var busyWedgeRecovery: Boolean = false
        set(value) {
            // The setter gates the value, so even a direct assignment in a release build leaves
            // this off. Every switch below gates itself the same way.
            field = value && BuildConfig.DEBUG
        }

    /**
     * Close deferral. On by default; release builds are forced on, so only debug
     * builds can turn it off.
     */
    @Volatile
    var closeDeferral: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }

    /**
     * Backoff on the reuse path. On by default; release builds are forced on, so
     * only debug builds can turn it off.
     */
    @Volatile
    var poolBackoff: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }

    /**
     * Budgeted shared ACL admission. Off by default; debug-only.
     */
    @Volatile
    var linkBudgetAdmission: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }

    /**
     * Holds the GATT server open. Off by default; debug-only.
     */
    @Volatile
    var serverHold: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }

    /**
     * Spaces successive client connects by this many millis. Clamped to
     * 0..[MAX_SETTLE_MS] in debug builds, so a negative value means 0; always 0
     * in release builds.
     */
    @Volatile
    var settleMs: Int = 0
        set(value) {
            // For example, 5000 becomes 3000 and -20 becomes 0.
            field = if (BuildConfig.DEBUG) value.coerceIn(0, MAX_SETTLE_MS) else 0
        }

    /**
     * Runs client connects on the main thread. Off by default; debug-only.
     */
    @Volatile
    var connectOnMain: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /**
     * Payload shape for the split-transfer probe: ONE_PDU (244 B) or TWO_PDUS
     * (495 B). DEFAULT passes the natural chunk size through untouched.
     * Debug-builds-only.
     */
    enum class Payload(val debugValue: String) {
        DEFAULT("default"),
        ONE_PDU("244"),
        TWO_PDUS("495"),
    }

    /** Active payload shape; DEFAULT outside debug builds. */
    @Volatile
    var payload: Payload = Payload.DEFAULT
        set(value) {
            // Any value assigned in a release build is replaced with DEFAULT.
            field = if (BuildConfig.DEBUG) value else Payload.DEFAULT
        }

    /**
     * BT-audio load-cut probe. Off by default; debug-only.
     */
    @Volatile
    var btAudioLoadCut: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /**
     * Gates the phone-to-phone BT-audio capacity subscription. Off by default;
     * debug-only, same posture as the other switches above.
     */
    @Volatile
    var btAudioCapacityKey: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /**
     * Forces an explicit GATT refresh. Off by default; debug-only, same posture
     * as the other GATT switches above.
     */
    @Volatile
    var gattRefresh: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** `--ez test_gatt_acl_wait true` enables the ACL wait on redial. Off by
     * default; debug-only. */
    @Volatile
    var aclWaitOnRedial: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /**
     * Fails fast on remote-full instead of reconnecting. Off by default;
     * debug-only.
     */
    @Volatile
    var remoteFullFailFast: Boolean = false
        set(value) {
            field = value && BuildConfig.DEBUG
        }

    /** Receiver byte window in bytes; 0 means off. Clamped to
     * 0..[MAX_WINDOW_BYTES]; debug-only. */
    @Volatile
    var byteWindowBytes: Int = 0
        set(value) {
            // For example, 500000 becomes 262144 and a negative value becomes 0 (off).
            field = if (BuildConfig.DEBUG) value.coerceIn(0, MAX_WINDOW_BYTES) else 0
        }

    /** Drain rate for the byte window, clamped to 0..[MAX_WINDOW_KBPS]; debug-only. */
    @Volatile
    var windowDrainKbps: Int = 0
        set(value) {
            field = if (BuildConfig.DEBUG) value.coerceIn(0, MAX_WINDOW_KBPS) else 0
        }

    /** Native client wedge guard. On by default; release builds are forced on. */
    @Volatile
    var nativeClientWedgeGuard: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }

    /** Relay uses acknowledged GATT writes. Off by default; debug-only. */
    @Volatile
    var relayAcknowledgedWrites: Boolean = false
        set(value) { field = value && BuildConfig.DEBUG }

    /** Returns a comma-separated list of the switches set away from their defaults, or "none". */
    fun describeNonDefaults(): String = buildString {
        // Append order fixes the output order, e.g.
        // "close_deferral=off,settle_ms=1500,payload=244".
        appendIf(busyWedgeRecovery, "busy_wedge=recover")
        appendIf(!closeDeferral, "close_deferral=off")
        appendIf(!poolBackoff, "pool_backoff=off")
        appendIf(linkBudgetAdmission, "link_budget_admission")
        appendIf(serverHold, "server_hold")
        appendIf(settleMs > 0, "settle_ms=$settleMs")
        appendIf(connectOnMain, "connect_on_main")
        // The debug string is reported, not the enum name.
        appendIf(payload != Payload.DEFAULT, "payload=${payload.debugValue}")
        appendIf(btAudioLoadCut, "bt_audio_load_cut")
        appendIf(btAudioCapacityKey, "bt_audio_capacity_key")
        appendIf(gattRefresh, "gatt_refresh")
        appendIf(aclWaitOnRedial, "acl_wait")
        appendIf(remoteFullFailFast, "remote_full_failfast")
        // The drain rate is reported only together with an active window. A nonzero rate with a
        // zero window is left out.
        appendIf(byteWindowBytes > 0, "byte_window=$byteWindowBytes@${windowDrainKbps}kbps")
        appendIf(!nativeClientWedgeGuard, "native_wedge_guard=off")
        appendIf(relayAcknowledgedWrites, "relay_acknowledged_writes")
    }.ifEmpty { "none" }

    /**
     * Applies the launch intent's test extras (see [applyExtras]); missing extras
     * take their defaults, and a null intent is a no-op.
     */
    fun applyLaunchExtras(intent: Intent?) {
        // A null intent returns before applyExtras, so current values are kept rather than reset.
        intent ?: return
        applyExtras(
            boolExtra = { name, default ->
                if (intent.hasExtra(name)) intent.getBooleanExtra(name, default) else default
            },
            intExtra = { name, default ->
                if (intent.hasExtra(name)) intent.getIntExtra(name, default) else default
            },
            stringExtra = { name -> intent.getStringExtra(name) },
        )
    }

    /**
     * Applies the known test extras with the supplied accessors; any extra not
     * supplied falls back to its default. Production keeps every field at its
     * shipping default.
     *
     * `adb shell am start -n <pkg>/.MainActivity
     *   --es test_gatt_payload 244
     *   --ez test_gatt_close_deferral false
     *   --ez test_gatt_pool_backoff true
     *   --ei test_gatt_settle_ms 1500`
     */
    fun applyExtras(
        boolExtra: (name: String, default: Boolean) -> Boolean,
        intExtra: (name: String, default: Int) -> Int,
        stringExtra: (name: String) -> String?,
    ) {
        // Matched after lowercasing, so "RECOVER" also enables it. A missing or different value
        // turns it off.
        busyWedgeRecovery =
            stringExtra("test_gatt_busy_wedge")?.lowercase() == "recover"
        // Every field is assigned on each call, so extras left out of a later launch return to
        // their defaults instead of keeping earlier values.
        closeDeferral = boolExtra("test_gatt_close_deferral", true)
        poolBackoff = boolExtra("test_gatt_pool_backoff", true)
        linkBudgetAdmission = boolExtra(
            "test_link_budget_admission",
            false,
        )
        serverHold = boolExtra("test_gatt_server_hold", false)
        settleMs = intExtra("test_gatt_settle_ms", 0)
        connectOnMain = boolExtra("test_connect_gatt_main", false)
        // An unknown value such as "300" falls back to DEFAULT, as does a missing one.
        payload = stringExtra("test_gatt_payload")
            ?.lowercase()
            ?.let { value -> Payload.entries.firstOrNull { it.debugValue == value } }
            ?: Payload.DEFAULT
        btAudioLoadCut = boolExtra(
            "test_bt_audio_load_cut",
            false,
        )
        btAudioCapacityKey = boolExtra("test_bt_audio_capacity_key", false)
        gattRefresh = boolExtra("test_gatt_refresh", false)
        aclWaitOnRedial = boolExtra(
            "test_gatt_acl_wait",
            false,
        )
        remoteFullFailFast = boolExtra("test_gatt_remote_full_failfast", false)
        byteWindowBytes = intExtra("test_gatt_byte_window", 0)
        windowDrainKbps = intExtra("test_gatt_window_kbps", 0)
        nativeClientWedgeGuard = boolExtra("test_gatt_native_wedge_guard", true)
        relayAcknowledgedWrites =
            boolExtra("test_relay_gatt_acknowledged_writes", false)
    }

    private fun StringBuilder.appendIf(enabled: Boolean, value: String) {
        if (!enabled) return
        // The comma goes only between entries, never first or last.
        if (isNotEmpty()) append(',')
        append(value)
    }

    /** Restores every switch to its default. */
    fun resetToDefaults() {
        // This relies on applyExtras assigning every field. A switch missing from applyExtras
        // would not be reset here.
        applyExtras({ _, default -> default }, { _, default -> default }, { null })
    }
}
