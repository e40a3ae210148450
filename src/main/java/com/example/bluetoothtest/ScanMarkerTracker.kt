package com.example.bluetoothtest

/**
 * Tracker for the scanner marker protocol: at scanner registration write a marker, clear it
 * when all scanners are gone. At process start, an existing marker means the previous process
 * ended while holding scanner slots: count it and clear it.
 */
class ScanMarkerTracker(private val store: ScanMarkerStore) {

  /** Call at process start; returns the unclean-exit count. */
  fun onProcessStart(): Int {
    var count = store.uncleanExits()
    // A leftover marker means the previous process ended while holding slots. It counts as one
    // unclean exit.
    if (store.markerExists()) {
      count++
      store.setUncleanExits(count)
      // Clearing the marker stops the next start from counting it a second time.
      store.clearMarker()
    }
    return count
  }

  /** A scanner was registered — we are now holding a slot. */
  fun onScannerRegistered() = store.writeMarker()

  /** Every scanner is gone. */
  fun onAllScannersGone() = store.clearMarker()

  /** Bluetooth was restarted; the unclean-exit count starts over. */
  fun onBluetoothRestarted() = store.setUncleanExits(0)
}
