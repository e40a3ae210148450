package com.example.bluetoothtest

object DualListeningFeature {
    const val EXTRA_ENABLED = "test_dual_listening"
    const val EXTRA_INJECT = "test_dual_listening_inject"
    const val PREF_ENABLED = "experimental_dual_listening"

    /**
     * Values match exactly; any other string yields Injection.NONE.
     */
    const val INJECT_COC_CONNECT = "coc_connect"
    const val INJECT_COC_HANG = "coc_hang"

    val enabled: Boolean
        get() = FeatureCatalog.isEnabled(ConnectivityFeatures.dualListening.id)

    /**
     * Marked volatile so a write on one thread is seen by readers on another; the raw string takes
     * effect only through injection().
     */
    @Volatile
    var inject: String? = null

    enum class Injection { NONE, COC_CONNECT_FAIL, COC_HANG }

    /**
     * Only a debug build with the feature enabled turns [value] into an injected fault;
     * every other configuration yields [Injection.NONE].
     */
    internal fun injection(debugBuild: Boolean, enabled: Boolean, value: String?): Injection = when {
        // A release build or a disabled feature ignores even a known fault value.
        !debugBuild || !enabled -> Injection.NONE
        value == INJECT_COC_CONNECT -> Injection.COC_CONNECT_FAIL
        value == INJECT_COC_HANG -> Injection.COC_HANG
        else -> Injection.NONE
    }
}
