package com.example.bluetoothtest

/** Tells an actual TX PHY change from a re-read of the same PHY. */
class PhyChangeTracker {
    private var last = 0

    /** Records [tx]; true when it differs from the PHY seen before (the first PHY is no change). */
    @Synchronized
    fun onPhy(tx: Int): Boolean {
        val changed = last != 0 && last != tx
        last = tx
        return changed
    }
}
