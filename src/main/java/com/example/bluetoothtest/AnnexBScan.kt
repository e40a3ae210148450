/*
 * Scan result: the NAL units found, or a reason plus the units read before failing.
 */
package com.example.bluetoothtest

sealed class AnnexBScan {
    class Ok(val nals: List<NalUnit>) : AnnexBScan()
    class Fail(val reason: String, val partial: List<NalUnit>) : AnnexBScan()
}
