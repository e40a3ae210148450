package com.example.bluetoothtest

/** A fragment bandwidth estimate plus where it came from. Unknown (0) when no source has a number. */
data class FragmentRate(val kbps: Int, val source: FragmentRateSource) {
    companion object {
        /**
         * Sentinel for no estimate: zero kbps with source NONE.
         */
        val UNKNOWN = FragmentRate(kbps = 0, source = FragmentRateSource.NONE)
    }
}
