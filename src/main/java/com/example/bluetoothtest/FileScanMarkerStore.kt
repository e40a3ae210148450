/*
 * Persists a scan-registered marker file and an unclean-exit counter in one directory, and
 * swallows failures when writing or reading them.
 */
package com.example.bluetoothtest

import java.io.File

/** File-backed marker store in the given directory. */
class FileScanMarkerStore(
    private val dir: File,
    private val bootCount: Int?,
) : ScanMarkerStore {
    private val marker = File(dir, "scan_registered.marker")
    private val counter = File(dir, "scan_unclean_exits.count")

    override fun markerExists(): Boolean = marker.exists()

    override fun writeMarker() {
        if (marker.exists()) return
        runCatching { dir.mkdirs(); marker.writeText("registered") }
    }

    override fun clearMarker() {
        runCatching { marker.delete() }
    }

    override fun uncleanExits(): Int = runCatching {
        // Format: "boot=<N>;<count>".
        val parts = counter.readText().split(';')
        // The count reads as 0 when the file is missing, holds no number, or was saved under a
        // different boot count. A null boot count is both written and matched as "?".
        if (parts.firstOrNull() == "boot=${bootCount ?: "?"}") parts.getOrNull(1)?.toIntOrNull() ?: 0 else 0
    }.getOrDefault(0)

    override fun setUncleanExits(count: Int) {
        runCatching { dir.mkdirs(); counter.writeText("boot=${bootCount ?: "?"};$count") }
    }
}
