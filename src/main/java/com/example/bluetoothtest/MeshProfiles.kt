/*
 * Lists the fixed video presets offered for the mesh and builds their picker labels, with a
 * trailing custom entry.
 */
package com.example.bluetoothtest

object MeshProfiles {
    const val CUSTOM_LABEL = "Custom"

    /**
     * Every preset uses RESOLUTIONS[1], and the summaries are written by hand, so changing the fps
     * or bitrate here needs the matching summary edited too.
     */
    val options: List<MeshProfile> = listOf(
        MeshProfile(
            name = "Maximum branching",
            summary = "360p15 / 150 kbps",
            resolution = VideoSettings.RESOLUTIONS[1],
            fps = 15,
            bitrateKbps = 150,
        ),
        MeshProfile(
            name = "Balanced mesh",
            summary = "360p24 / 200 kbps",
            resolution = VideoSettings.RESOLUTIONS[1],
            fps = 24,
            bitrateKbps = 200,
        ),
        MeshProfile(
            name = "Smooth mesh",
            summary = "360p30 / 200 kbps",
            resolution = VideoSettings.RESOLUTIONS[1],
            fps = 30,
            bitrateKbps = 200,
        ),
        MeshProfile(
            name = "Quality mesh",
            summary = "360p15 / 250 kbps",
            resolution = VideoSettings.RESOLUTIONS[1],
            fps = 15,
            bitrateKbps = 250,
        ),
        MeshProfile(
            name = "High quality",
            summary = "360p15 / 300 kbps",
            resolution = VideoSettings.RESOLUTIONS[1],
            fps = 15,
            bitrateKbps = 300,
        ),
    )

    /**
     * Yields one label per preset in list order and then CUSTOM_LABEL, so the index options.size
     * is the custom choice; for example, five presets give six labels, and the sixth is "Custom".
     */
    fun labels(): List<String> = options.map { "${it.name} — ${it.summary}" } + CUSTOM_LABEL
}
