/*
 * Checks whether a controller's traits meet every non-null requirement, and renders the set
 * requirements as text.
 */
package com.example.bluetoothtest

/**
 * Controller traits that must all hold for a match. null = any.
 */
data class ControllerMatcher(
    val le2mPhy: Boolean? = null,
    val leCodedPhy: Boolean? = null,
    val leExtendedAdvertising: Boolean? = null
) {
    fun matches(controller: BluetoothControllerTraits?): Boolean {
        // A null controller never matches, even against an all-null matcher.
        if (controller == null) return false
        return (le2mPhy == null || controller.le2mPhy == le2mPhy) &&
            (leCodedPhy == null || controller.leCodedPhy == leCodedPhy) &&
            (leExtendedAdvertising == null ||
                controller.leExtendedAdvertising == leExtendedAdvertising)
    }

    /**
     * For example, le2mPhy=true with extAdv=false gives "le2M=true,extAdv=false", and an all-null
     * matcher gives an empty string.
     */
    fun describe(): String = listOfNotNull(
        le2mPhy?.let { "le2M=$it" },
        leCodedPhy?.let { "leCoded=$it" },
        leExtendedAdvertising?.let { "extAdv=$it" }
    ).joinToString(",")
}
