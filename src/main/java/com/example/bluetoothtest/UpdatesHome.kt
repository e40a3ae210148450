package com.example.bluetoothtest

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.TextView

/**
 * The Home screen's update handling: the one-time question, the
 * update settings switches, the build tags exchanged with peers, and
 * the one notice line that both online updates and "a newer build
 * was seen nearby" use.
 */
class UpdatesHome(
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val notice: TextView,
    /** True when the Home screen is visible and idle; the notice is
     *  shown and checks are started only then. */
    private val homeIdle: () -> Boolean
) {
    private val noticeStore = NewerVersionNearbyStore(PrefsNoticeStore(prefs))
    private val checkStore = UpdateCheckStore(PrefsUpdateStore(prefs))
    /**
     * Null when the installed build can't be read; apply, observe and onResume then return early
     * and the notice stays hidden.
     */
    private val build = InstalledBuild.read(activity)

    /** Serialises reads and writes of the stored nearby notice. */
    private val lock = Any()
    /** The sink [apply] installed; cleared on teardown so a stopped
     *  Activity is not kept alive through the singleton [LinkBuildTags]. */
    private var sink: ((BuildTag) -> Unit)? = null

    /** Applies the current settings; safe to call repeatedly. */
    fun apply() {
        val b = build ?: return
        // When reconcile returns true, stored choices are reloaded before the switches are read; a
        // key absent from prefs maps to null, not false.
        if (Updater.backend.available &&
            UpdateConsent.reconcile(activity, prefs)
        ) {
            FeatureCatalog.refreshStoredChoices { key ->
                if (prefs.contains(key)) prefs.getBoolean(key, false) else null
            }
        }
        val nearbyOn = FeatureCatalog.isEnabled(UpdateFeatures.newerVersionsNearby.id)
        val release = UpdateRuntime.release(b)
        // A release outside 1..32767 gets no tag, and none is sent while the nearby switch is off.
        val tag = if (nearbyOn && release in 1..32767) BuildTag(release, UpdateRuntime.hasReleaseKey(b))
        else null
        // The local tag is only sent with the nearby switch on; the
        // build tag is set whenever the release number fits.
        LinkBuildTags.local = tag
        LinkBuildTags.build =
            if (release in 1..32767) BuildTag(release, UpdateRuntime.hasReleaseKey(b)) else null
        // Clear the sink only if it is still the one this object installed.
        sink?.let { installed ->
            if (LinkBuildTags.sink === installed) LinkBuildTags.sink = null
        }
        // A fresh lambda each call; stop() compares by identity, so it clears the sink only while
        // this exact lambda is still installed.
        sink = if (nearbyOn) ({ t: BuildTag -> observe(t) }) else null
        LinkBuildTags.sink = sink
        if (BuildConfig.DEBUG) Log.i(
            "BluetoothVideo",
            "BENCHMARK newer_versions_nearby: on=$nearbyOn | " +
            "sendsTag=${tag?.encode()?.toString(16)} | release=$release",
        )
        // The background check runs only with its switch on and a build for which an online check
        // is offered.
        if (Updater.backend.available) Updater.backend.applyCheckSetting(
            activity, FeatureCatalog.isEnabled(UpdateFeatures.checkForUpdates.id)
                    && UpdateRuntime.onlineCheckOffered(b)
        )
        refreshNotice()
    }

    /** Removes the sink this activity installed, so a finished activity
     *  is not kept strongly alive through the singleton. */
    fun stop() {
        sink?.let { installed ->
            if (LinkBuildTags.sink === installed) LinkBuildTags.sink = null
        }
        sink = null
    }

    /** Call from the Activity's onResume. */
    fun onResume() {
        refreshNotice()
        val b = build ?: return
        when (
            UpdateResume.action(
                hosting = Updater.backend.available,
                ourSigner = UpdateRuntime.onlineCheckOffered(b),
                homeIdle = homeIdle(),
                askedAtMs = checkStore.load().askedAtMs,
                debugEndToEndTrigger = DebugTunables.benchmarkLaunch,
                switchOn = FeatureCatalog.isEnabled(UpdateFeatures.checkForUpdates.id),
            )
        ) {
            // After the answer, choices are reloaded and apply() reruns so the switches and sink
            // follow the new consent.
            UpdateResumeAction.ASK -> Updater.backend.askOnce(activity) { yes ->
                UpdateConsent.set(activity, prefs, yes)
                FeatureCatalog.refreshStoredChoices { key ->
                    if (prefs.contains(key)) prefs.getBoolean(key, false) else null
                }
                apply()
            }
            UpdateResumeAction.CHECK_NOW ->
                Updater.backend.maybeCheckNow(activity) {
                    // maybeCheckNow may call back off the main thread, and the notice view must be
                    // touched on the UI thread.
                    activity.runOnUiThread { refreshNotice() }
                }
            UpdateResumeAction.NOTHING -> {}
        }
    }

    /** Call when a settings switch changes. */
    fun onSettingChanged(spec: FeatureSpec) {
        if (spec == UpdateFeatures.checkForUpdates) {
            UpdateConsent.onSwitchChanged(activity, prefs)
        }
        apply()
    }

    /** Records a build tag seen on a peer; may run off the main thread. */
    private fun observe(tag: BuildTag) {
        val b = build ?: return
        val now = System.currentTimeMillis()
        val changed: Boolean
        // observe can run off the main thread while refreshNotice tidies the same store; the lock
        // keeps each load-change-save whole so neither overwrites the other.
        synchronized(lock) {
            val before = noticeStore.load()
            val after = NewerVersionNearby.observe(
                before, tag, UpdateRuntime.release(b),
                UpdateRuntime.hasReleaseKey(b), now,
            )
            if (after != before) noticeStore.save(after)
            changed = after != before
        }
        if (changed) {
            if (BuildConfig.DEBUG) Log.i(
                "BluetoothVideo",
                "BENCHMARK newer_version_nearby: peerRelease=${tag.releaseNumber} | " +
                "peerReleaseKey=${tag.releaseKey}",
            )
            // Redraws only when the stored state changed, and on the UI thread because observe may
            // not be on it.
            activity.runOnUiThread { refreshNotice() }
        }
    }

    private fun onlineUpdateTag(b: InstalledBuild): String? {
        if (!Updater.backend.available || !UpdateRuntime.onlineCheckOffered(b)) {
            return null
        }
        if (!FeatureCatalog.isEnabled(UpdateFeatures.checkForUpdates.id)) {
            return null
        }
        // Any missing or unparseable tag or version name gives no online notice; only a strictly
        // newer tag shows.
        val tag = checkStore.load().latestTag ?: return null
        val latest = ReleaseVersion.parse(tag) ?: return null
        val installed = ReleaseVersion.parse(b.versionName) ?: return null
        return if (latest > installed) tag else null
    }

    /** Recomputes which message to show.  The online update wins:
     *  a newer build found nearby never hides "there is an update".
     *  Hidden entirely off Home. */
    fun refreshNotice() {
        val b = build
        if (b == null || !homeIdle()) {
            hideNotice()
            return
        }
        val online = onlineUpdateTag(b)
        when {
            // The online notice is checked first, so a nearby build never hides it.
            online != null -> {
                val version = ReleaseVersion.parse(online)
                notice.text = activity.getString(
                    R.string.update_available_notice, version?.toString().orEmpty()
                )
                notice.visibility = View.VISIBLE
                // 0 tells open to show the online check rather than a nearby release.
                notice.setOnClickListener { Updater.backend.open(activity, 0) }
            }
            FeatureCatalog.isEnabled(UpdateFeatures.newerVersionsNearby.id)
                && UpdateRuntime.release(b) >= 1 -> {
                val now = System.currentTimeMillis()
                val nearby: Int?
                synchronized(lock) {
                    val before = noticeStore.load()
                    // Tidy and save before computing the notice, so the decision uses the pruned
                    // state.
                    val after = NewerVersionNearby.tidy(
                        before, UpdateRuntime.release(b), now
                    )
                    if (after != before) noticeStore.save(after)
                    nearby = NewerVersionNearby.notice(
                        after, UpdateRuntime.release(b),
                        UpdateRuntime.hasReleaseKey(b), now,
                    )
                }
                if (nearby == null) hideNotice() else {
                    notice.text = activity.getString(R.string.update_nearby_notice)
                    notice.visibility = View.VISIBLE
                    notice.setOnClickListener {
                        // nearby is the release number seen on a peer, passed on to the update
                        // screen.
                        Updater.backend.open(activity, nearby)
                    }
                }
            }
            else -> hideNotice()
        }
    }

    private fun hideNotice() {
        notice.visibility = View.GONE
        notice.setOnClickListener(null)
    }

    companion object {
        /** Dismisses the nearby notice. */
        fun dismissNearby(context: Context, prefs: SharedPreferences) {
            val store = NewerVersionNearbyStore(PrefsNoticeStore(prefs))
            store.save(NewerVersionNearby.dismiss(store.load(), System.currentTimeMillis()))
        }
    }
}
