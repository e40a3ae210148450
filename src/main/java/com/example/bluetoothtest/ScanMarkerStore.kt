/*
 * A marker still present at process start makes ScanMarkerTracker increment the unclean-exit
 * count, then clear the marker.
 */
package com.example.bluetoothtest

/** Storage used by [ScanMarkerTracker]. */
interface ScanMarkerStore {
  fun markerExists(): Boolean

  fun writeMarker()

  fun clearMarker()

  fun uncleanExits(): Int

  fun setUncleanExits(count: Int)
}
