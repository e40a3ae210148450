package com.example.bluetoothtest

/**
 * Keys for the update-related settings and the intent extras tests use.
 */
object UpdateSettings {
    /** The preferences file holding these settings. */
    const val PREFERENCES_FILE = "bluetooth_video_settings"
    /** Preference key for the automatic update check. */
    const val PREF_CHECK_FOR_UPDATES = "feature_check_for_updates"
    /**
     * Renaming this key orphans any value already stored under it in PREFERENCES_FILE.
     */
    const val PREF_NEWER_VERSIONS_NEARBY = "feature_newer_versions_nearby"

    /** Intent extras for tests. */
    const val EXTRA_CHECK_FOR_UPDATES = "test_check_for_updates"
    /**
     * Matched as an exact string against the extras in the launching intent.
     */
    const val EXTRA_NEWER_VERSIONS_NEARBY = "test_newer_versions_nearby"

    /** The release number a debug build pretends to be running. */
    const val EXTRA_DEBUG_RELEASE_NUMBER = "test_update_release_number"

    /** Whether the pretended running release carries the pinned release key. */
    const val EXTRA_DEBUG_RELEASE_KEY = "test_update_release_key"

    /** Pins the installed build's own signers as the trusted set. */
    const val EXTRA_DEBUG_PIN_OWN_SIGNER = "test_update_pin_own_signer"

    /**
     * A URL that replaces [UpdateSource.GITHUB] as the whole update source,
     * assets included, during tests.
     */
    const val EXTRA_DEBUG_LATEST_URL = "test_update_latest_url"
}
