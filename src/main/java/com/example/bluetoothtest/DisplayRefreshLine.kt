package com.example.bluetoothtest

import android.app.Activity
import android.os.Build
import android.view.Display
import java.util.Locale

/** Display refresh snapshot line — pure helpers + thin Activity capture shell. */
object DisplayRefreshLine {
    /**
     * - [currentHz] — [android.view.Display.getRefreshRate] of the mode the OS picked
     *   right now (not necessarily the panel maximum).
     * - [modeHz] — the refresh rate of every supported mode
     *   ([android.view.Display.getSupportedModes]) on the SAME physical resolution
     *   as the current mode, if any are even supported.
     * - **maxHz** = the highest of [currentHz] and [modeHz], even if the OS isn't
     *   currently running at it.
     *
     * - `modes=` lists the supported refresh rates in ascending order
     *   (e.g. `60.0/90.0/120.0`), or "unknown" when no modes are known.
     * - All values one decimal place; non-positive rates are ignored.
     */
    fun line(
        currentHz: Float?,
        modeHz: List<Float>,
    ): String {
        val current = currentHz?.takeIf { it > 0f }
        // Duplicates are dropped before sorting, so modes that share a rate print once: [120, 60,
        // 60, 0] gives 60.0/120.0.
        val modes = modeHz.filter { it > 0f }.distinct().sorted()
        // The current rate counts toward the maximum, so maxHz stays known when no modes are
        // reported. It is unknown only when both are missing.
        val max = (modes + listOfNotNull(current)).maxOrNull()
        val modesText = if (modes.isEmpty()) "unknown" else modes.joinToString("/") { hz(it) }
        return "BENCHMARK display: refreshHz=${hz(current)} | maxHz=${hz(max)} | modes=$modesText"
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot on every device locale, so the line reads the
     * same everywhere.
     */
    private fun hz(value: Float?): String = if (value != null) String.format(Locale.ROOT, "%.1f", value) else "unknown"

    /**
     * Activity-side capture: reads [android.view.Display] (the per-window display in
     * SDK 30+, the default display on older releases) and plugs its refresh-rate
     * properties into the [line] overload above. A missing display yields a
     * well-formed line with every value unknown instead of throwing.
     */
    @Suppress("DEPRECATION")
    fun line(activity: android.app.Activity): String {
        // A throw while looking up the display is treated like a missing display.
        val display =
            runCatching {
                if (Build.VERSION.SDK_INT >= 30) {
                    activity.display
                } else {
                    activity.windowManager.defaultDisplay
                }
            }.getOrNull()
        if (display == null) return line(null, emptyList())

        val currentMode = runCatching { display.mode }.getOrNull()
        val modes =
            runCatching {
                // If the current mode can't be read, every supported mode is kept, so maxHz may
                // come from a different resolution.
                display.supportedModes
                    .filter { mode ->
                        currentMode == null ||
                            (mode.physicalWidth == currentMode.physicalWidth &&
                                mode.physicalHeight == currentMode.physicalHeight)
                    }.map { it.refreshRate }
            }.getOrElse { emptyList() }
        val currentRefreshRate =
            runCatching {
                display.refreshRate
            }.getOrNull()

        return line(currentRefreshRate, modes)
    }
}
