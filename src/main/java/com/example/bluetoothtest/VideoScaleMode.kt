package com.example.bluetoothtest

enum class VideoScaleMode(
    val labelRes: Int,
    val descriptionRes: Int,
) {
    FILL(R.string.ui_video_scale_fill, R.string.ui_video_scale_fill_description),
    FIT(R.string.ui_video_scale_fit, R.string.ui_video_scale_fit_description),
    ;

    companion object {
        fun fromStoredValue(value: String?): VideoScaleMode {
            // The name match ignores case, and a null, empty or unrecognized value gives FILL.
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: FILL
        }

        /**
         * Uses the unified value when it is present; otherwise falls back to the
         * legacy per-side values, where FIT on either side wins and anything else
         * (including an unset or unknown value) gives FILL.
         */
        fun fromUnifiedOrLegacyValues(
            unifiedValue: String?,
            senderValue: String?,
            receiverValue: String?,
        ): VideoScaleMode {
            // A present but unrecognized unified value still gives FILL, and the legacy values are
            // then not consulted.
            if (unifiedValue != null) return fromStoredValue(unifiedValue)
            val sender = fromStoredValue(senderValue)
            val receiver = fromStoredValue(receiverValue)
            return if (sender == FIT || receiver == FIT) FIT else FILL
        }

    }
}
