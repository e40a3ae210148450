/*
 * Connects the battery-optimization exemption policy to Android: it reads exemption state from
 * PowerManager, keeps the offer count and last-offer time in shared preferences, and opens the
 * system screen. offerWithExplanation first asks BatteryExemptionPolicy through shouldOffer, then
 * shows a dialog. Its allow button runs launch, and its skip button only records the offer. launch
 * records the offer before opening the request screen, falling back to the generic list. Each
 * intent is built from a BatteryIntentSpec value, and the request form comes from FlavourBattery.
 */
package com.example.bluetoothtest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.PowerManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object BatteryExemptionPrompt {
    // The flavour decides which request form is used.
    fun requestSpec(packageName: String): BatteryIntentSpec =
        FlavourBattery.requestSpec(packageName)

    /**
     * Per-package request form, naming this app through a package: data URI.
     */
    fun directSpec(packageName: String): BatteryIntentSpec =
        BatteryIntentSpec(
            action = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
            dataUri = "package:$packageName",
        )

    // Generic optimization list, used when the request screen cannot be resolved or opened.
    val listSpec: BatteryIntentSpec = BatteryIntentSpec(
        action = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
        dataUri = null,
    )

    /**
     * Keys for the stored BatteryOfferRecord, held in the preferences file named by the prefs
     * extension below.
     */
    private const val KEY_OFFERS = "battery_exemption_offers"
    private const val KEY_LAST_OFFER = "battery_exemption_last_offer_ms"

    // Request screen if it resolves; a failed or throwing lookup falls back to the list screen.
    fun intent(context: Context): Intent {
        val request = requestSpec(context.packageName).toIntent()
        // A null from resolveActivity means no activity handles the request, so the list screen is
        // used instead.
        val directResolves = try {
            request.resolveActivity(context.packageManager) != null
        } catch (_: Throwable) {
            false
        }
        return if (directResolves) request else listSpec.toIntent()
    }

    private fun BatteryIntentSpec.toIntent(): Intent =
        Intent(action).apply { dataUri?.let { data = Uri.parse(it) } }

    // Any failure reads as not exempt.
    fun isExempt(context: Context): Boolean =
        try {
            context.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(context.packageName)
                ?: false
        } catch (_: Throwable) {
            false
        }

    fun record(context: Context): BatteryOfferRecord {
        // Missing keys read as zero offers at time 0, so the first offer of any trigger passes the
        // offers == 0 check.
        val prefs = context.applicationContext.prefs
        return BatteryOfferRecord(
            offers = prefs.getInt(KEY_OFFERS, 0),
            lastOfferMs = prefs.getLong(KEY_LAST_OFFER, 0L),
        )
    }

    fun shouldOffer(
        context: Context,
        trigger: BatteryOfferTrigger,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean = BatteryExemptionPolicy.shouldOffer(trigger, isExempt(context), record(context), nowMs)

    fun markOffered(context: Context, nowMs: Long = System.currentTimeMillis()) {
        // afterOffer adds one to the stored count and stamps nowMs; apply() commits the edit in
        // the background.
        val next = BatteryExemptionPolicy.afterOffer(record(context), nowMs)
        context.applicationContext.prefs.edit()
            .putInt(KEY_OFFERS, next.offers)
            .putLong(KEY_LAST_OFFER, next.lastOfferMs)
            .apply()
    }

    // Records the offer, then opens the exemption screen, falling back to the list screen.
    // Returns whether any screen was opened.
    fun launch(activity: Activity): Boolean {
        // The offer is counted before any screen opens, so it is recorded even if both starts
        // fail.
        markOffered(activity)
        FlavourBattery.explain(activity)
        return try {
            activity.startActivity(intent(activity))
            true
        } catch (_: Throwable) {
            // This second attempt covers a request screen that resolved but then threw on start.
            try {
                activity.startActivity(listSpec.toIntent())
                true
            } catch (_: Throwable) {
                false
            }
        }
    }

    fun offerWithExplanation(activity: Activity, trigger: BatteryOfferTrigger): Boolean {
        // Returns false without showing anything when the policy declines, for example ONBOARDING
        // after one recorded offer or when the app is already exempt.
        if (!shouldOffer(activity, trigger)) return false
        val detail =
            FlavourBattery.guidanceText(R.string.battery_exemption_dialog_text)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.battery_exemption_dialog_title)
            .setMessage(detail)
            .setPositiveButton(R.string.battery_exemption_dialog_allow) { _, _ -> launch(activity) }
            .setNegativeButton(R.string.battery_exemption_dialog_skip) { _, _ -> markOffered(activity) }
            .show()
        // True means the dialog was shown, not that the user chose to allow.
        return true
    }

    private val Context.prefs: SharedPreferences
        get() = getSharedPreferences("bluetooth_video_ui", Context.MODE_PRIVATE)
}
