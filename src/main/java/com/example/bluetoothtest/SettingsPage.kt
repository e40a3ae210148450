package com.example.bluetoothtest

import androidx.annotation.IdRes
import androidx.annotation.StringRes

/**
 * One named destination of the single-activity settings navigator.
 *
 * [viewId] is the id of the page container; [parent] is the Back target.
 * All pages other than [MAIN] hang off [MAIN].
 */
enum class SettingsPage(
    @param:IdRes val viewId: Int,
    @param:StringRes val titleRes: Int,
    /** Back-target page; null for the [MAIN] page. */
    val parent: SettingsPage?,
) {
    /**
     * MAIN must stay first. The other entries pass it as parent while they are being built, and an
     * entry declared later is not yet initialized. Its null parent ends Back navigation.
     */
    MAIN(
        viewId = R.id.settingsPageMain,
        titleRes = R.string.settings_title,
        parent = null,
    ),
    /**
     * Every page besides MAIN names MAIN as its parent, so Back from any of them lands one level
     * up on MAIN.
     */
    VIDEO(
        viewId = R.id.settingsPageVideo,
        titleRes = R.string.settings_video_title,
        parent = MAIN,
    ),
    PRIVACY(
        viewId = R.id.settingsPagePrivacy,
        titleRes = R.string.settings_privacy_title,
        parent = MAIN,
    ),
    CALLS(
        viewId = R.id.settingsPageCalls,
        titleRes = R.string.settings_calls_title,
        parent = MAIN,
    ),
    SHARE(
        viewId = R.id.settingsPageShare,
        titleRes = R.string.settings_share_title,
        parent = MAIN,
    ),
    CONNECTION(
        viewId = R.id.settingsPageConnection,
        titleRes = R.string.advanced_section_connection,
        parent = MAIN,
    ),
    MANUAL(
        viewId = R.id.settingsPageManual,
        titleRes = R.string.advanced_section_manual,
        parent = MAIN,
    ),
    PLAYBACK(
        viewId = R.id.settingsPagePlayback,
        titleRes = R.string.advanced_section_playback,
        parent = MAIN,
    ),
    EXPERIMENTS(
        viewId = R.id.settingsPageExperiments,
        titleRes = R.string.settings_experiments_title,
        parent = MAIN,
    ),
    HELP(
        viewId = R.id.settingsPageHelp,
        titleRes = R.string.help_title,
        parent = MAIN,
    ),
}
