package com.example.bluetoothtest

import android.content.Intent

/**
 * CocSwitches — the live runtime values of the L2CAP test switches that the
 * launch Intent may drive.
 *
 * Every switch is debug-build-only: outside a debug build all switches keep
 * their defaults regardless of any launch Intent extra.
 *
 * Defaults:
 *  - MTU prime ON.
 *  - Echo verify OFF.
 *  - Connect bound 12 s, clamped to at most 60000; a negative value means
 *    "use default".
 *  - Classic-RFCOMM cap 0 when absent or negative, otherwise clamped to at
 *    most 30.
 *  - Prime async OFF.
 *  - PSM reuse retry OFF.
 */
object CocSwitches {
    /**
     * Every key is read only in a debug build; elsewhere configure ignores the extras.
     */
    const val EXTRA_MTU_PRIME = "test_coc_mtu_prime"
    const val EXTRA_ECHO_VERIFY = "test_coc_echo_verify"
    const val EXTRA_CONNECT_BOUND_MS = "test_coc_connect_bound_ms"
    const val EXTRA_CLASSIC_RFCOMM_CAP = "test_classic_rfcomm_cap"
    const val EXTRA_PRIME_ASYNC = "test_coc_prime_async"
    const val EXTRA_PSM_REUSE_RETRY = "test_coc_psm_reuse_retry"

    const val DEFAULT_CONNECT_BOUND_MS = 12_000L
    const val MAX_CONNECT_BOUND_MS = 60_000L

    const val DEFAULT_CLASSIC_RFCOMM_CAP = 6
    const val MAX_CLASSIC_RFCOMM_CAP = 30

    const val REFUSAL_OFF = 0

    // Release builds cannot arm any of these behaviors from a launch Intent.
    const val DEFAULT_MTU_PRIME = true

    /**
     * Each field is volatile on its own. A reader on another thread may see some switches from one
     * configure call and others from the previous one.
     */
    @Volatile
    var mtuPrime: Boolean = DEFAULT_MTU_PRIME
        private set

    @Volatile
    var echoVerify: Boolean = false
        private set

    @Volatile
    var primeAsync: Boolean = false
        private set

    /** Debug-only launch switch. */
    @Volatile
    var psmReuseRetry: Boolean = false
        private set

    @Volatile
    var connectBoundMs: Long = DEFAULT_CONNECT_BOUND_MS
        private set

    @Volatile
    var classicRfcommCap: Int = 0
        private set

    /**
     * Parse the switch extras from [intent] and store them. Absent extras
     * reset to defaults, so a plain repeat launch does not keep the previous
     * test's overrides.
     */
    fun applyLaunchExtras(intent: Intent?) {
        // Each value is null when its extra is absent, which configure treats as "use default". A
        // null intent resets every switch.
        val mtuPrimeIn = if (intent?.hasExtra(EXTRA_MTU_PRIME) == true)
            intent.getBooleanExtra(EXTRA_MTU_PRIME, false) else null
        val echoVerifyIn = if (intent?.hasExtra(EXTRA_ECHO_VERIFY) == true)
            intent.getBooleanExtra(EXTRA_ECHO_VERIFY, false) else null
        val connectBoundIn = if (intent?.hasExtra(EXTRA_CONNECT_BOUND_MS) == true)
            // getLongExtra returns its default when the extra was put as an Int, so the Int read
            // is the fallback. With neither type present, -1 falls through to the default bound.
            intent.getLongExtra(EXTRA_CONNECT_BOUND_MS, intent.getIntExtra(EXTRA_CONNECT_BOUND_MS, -1).toLong()) else null
        val classicCapIn = if (intent?.hasExtra(EXTRA_CLASSIC_RFCOMM_CAP) == true)
            intent.getIntExtra(EXTRA_CLASSIC_RFCOMM_CAP, -1) else null
        val primeAsyncIn = if (intent?.hasExtra(EXTRA_PRIME_ASYNC) == true)
            intent.getBooleanExtra(EXTRA_PRIME_ASYNC, false) else null
        val psmReuseRetryIn = if (intent?.hasExtra(EXTRA_PSM_REUSE_RETRY) == true)
            intent.getBooleanExtra(EXTRA_PSM_REUSE_RETRY, false) else null
        configure(
            mtuPrime = mtuPrimeIn,
            echoVerify = echoVerifyIn,
            connectBoundMs = connectBoundIn,
            classicRfcommCap = classicCapIn,
            primeAsync = primeAsyncIn,
            psmReuseRetry = psmReuseRetryIn,
            debugBuild = BuildConfig.DEBUG,
        )
    }

    /**
     * Store the switches' values, gated by [debugBuild]: outside a debug
     * build every input is ignored and all switches are pinned to their
     * defaults. Clamping here lets [applyLaunchExtras] feed raw intent
     * values through unchanged.
     */
    internal fun configure(
        mtuPrime: Boolean? = null,
        echoVerify: Boolean? = null,
        connectBoundMs: Long? = null,
        classicRfcommCap: Int? = null,
        primeAsync: Boolean? = null,
        psmReuseRetry: Boolean? = null,
        debugBuild: Boolean = BuildConfig.DEBUG,
    ) {
        // Nullable inputs are compared to true, so null and false both leave the switch off.
        this.primeAsync = debugBuild && primeAsync == true
        this.psmReuseRetry = debugBuild && psmReuseRetry == true
        // This is the only switch whose default is on, so an explicit false in a debug build is
        // the only way to turn it off.
        this.mtuPrime = if (debugBuild) mtuPrime ?: DEFAULT_MTU_PRIME else DEFAULT_MTU_PRIME
        this.echoVerify = debugBuild && echoVerify == true
        // Zero is kept as given. For example, 90000 becomes 60000 and -5 becomes 12000.
        this.connectBoundMs = if (debugBuild && connectBoundMs != null && connectBoundMs >= 0L)
            connectBoundMs.coerceAtMost(MAX_CONNECT_BOUND_MS)
        else DEFAULT_CONNECT_BOUND_MS
        // For example, 45 becomes 30, and -1 or null gives 0.
        this.classicRfcommCap = if (debugBuild && classicRfcommCap != null && classicRfcommCap >= 0)
            classicRfcommCap.coerceAtMost(MAX_CLASSIC_RFCOMM_CAP)
        else 0
    }

    fun label(): String =
        buildString {
            append("mtuPrime=$mtuPrime")
            append(" | echoVerify=$echoVerify")
            append(" | connectBoundMs=$connectBoundMs")
            append(" | classicRfcommCap=$classicRfcommCap")
            // These two appear only when on, so labels of plain runs stay unchanged.
            if (primeAsync) append(" | primeAsync=true")
            if (psmReuseRetry) append(" | psmReuseRetry=true")
        }
}
