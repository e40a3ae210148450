package com.example.bluetoothtest

/** One attempt at a capture session's stream set; the encoder stream is always present. */
data class CameraStreamPlan(
    val label: String,
    val preview: Boolean,
    val reference: Boolean
) {
    /** The plan's streams joined with "+". */
    val streams: String
        get() = listOfNotNull(
            "preview".takeIf { preview },
            "encoder",
            "reference".takeIf { reference }
        ).joinToString("+")
}
