package com.example.bluetoothtest

/**
 * Naming controls read through the feature registry and preferences.
 */
object NamingSettings {

    const val PREF_BEFORE_ANSWER = "feature_names_before_answer"
    /**
     * Same value as the benchmarkKey of NamingFeatures.NAMES_BEFORE_ANSWER.
     */
    const val EXTRA_BEFORE_ANSWER = "test_names_before_answer"
    const val PREF_AUDIENCE = "names_audience"
    const val EXTRA_AUDIENCE = "test_names_audience"

    /** The names-audience choice: the intent extra in benchmark mode, the
     *  stored preference otherwise. Unknown values fall back to EVERYONE. */
    fun audience(
        benchmarkLaunch: Boolean,
        extra: (String) -> String?,
        stored: (String) -> String?,
    ): NamesAudience {
        // In benchmark mode the stored preference is ignored entirely. A missing extra yields
        // EVERYONE, not the saved choice.
        val raw = if (benchmarkLaunch) {
            extra(EXTRA_AUDIENCE)
        } else {
            stored(PREF_AUDIENCE)
        }
        return NamesAudience.fromPref(raw)
    }

    /** The before-answer flow: an intent override in benchmark mode or the
     *  stored preference outside it. */
    fun nameBeforeAnswer(
        benchmarkLaunch: Boolean,
        extra: (String) -> Boolean,
        stored: (String) -> Boolean,
    ): Boolean = if (benchmarkLaunch) {
        FeatureCatalog.resolve(
            NamingFeatures.NAMES_BEFORE_ANSWER,
            benchmarkLaunch,
            extra,
            stored,
        )
    } else {
        stored(PREF_BEFORE_ANSWER)
    }
}
