package com.example.bluetoothtest

/**
 * Gates experimental pseudonyms: the feature switch from the catalog,
 * combined with BMH3 being enabled and the node rotating its ids.
 */
object Bmh3PseudonymFeature {
    /**
     * PREF and EXTRA are not read by switchOn, which asks the catalog by feature id instead.
     */
    const val PREF = "experimental_bmh3_pseudonyms"
    const val EXTRA = "test_bmh3_pseudonyms"
    /** Whether the pseudonym feature setting is enabled, looked up by its id. */
    val switchOn: Boolean get() = FeatureCatalog.isEnabled(ConnectivityFeatures.bmh3Pseudonyms.id)
    /**
     * True when BMH3 is enabled, pseudonyms are switched on AND this
     * node is rotating ids.
     */
    fun active(rotatingIds: Boolean): Boolean =
        Bmh3Feature.enabled && switchOn && rotatingIds
}
