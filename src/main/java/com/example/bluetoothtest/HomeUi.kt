package com.example.bluetoothtest

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Plain decisions behind what the user sees on the Home screen. */

/** Advertised route costs above this are noise, not a hop count: no figure is claimed. */
private const val MAX_DISPLAYED_ROUTE_COST = 16

const val HOME_RECENT_ROWS = 3

/** Setup blockers in order: unsupported hardware first, then permissions, then Bluetooth. */
fun homeReadiness(hasAdapter: Boolean, permissionsGranted: Boolean, bluetoothOn: Boolean): HomeReadiness = when {
    // The order matters: only the first blocker found is reported.
    !hasAdapter -> HomeReadiness.UNSUPPORTED
    !permissionsGranted -> HomeReadiness.PERMISSIONS_NEEDED
    !bluetoothOn -> HomeReadiness.BLUETOOTH_OFF
    else -> HomeReadiness.READY
}

/** A relay count to show, or null when the route cost is out of range. */
fun advertisedRelayCount(routeCost: Int): Int? = routeCost.takeIf { it in 0..MAX_DISPLAYED_ROUTE_COST }

const val PREF_REACHABLE_FOR_CALLS = "reachable_for_calls"

fun callRoute(adjacentPeerHex: String?, endToEndPeerHex: String?, outgoingRelays: Int?): CallRoute? {
    if (adjacentPeerHex.isNullOrEmpty() || endToEndPeerHex.isNullOrEmpty()) return null
    // Either id may be a shortened prefix of the other. For example, "ab12" and "AB12CD" count as
    // Direct.
    val direct = endToEndPeerHex.startsWith(adjacentPeerHex, ignoreCase = true) ||
        adjacentPeerHex.startsWith(endToEndPeerHex, ignoreCase = true)
    // A relay count of 0 or null gives Relayed(null), so no figure is shown.
    return if (direct) CallRoute.Direct else CallRoute.Relayed(outgoingRelays?.takeIf { it > 0 })
}

/** What the state chip says. A relay with no connected watcher is RELAY_WAITING, not RELAYING. */
fun liveChipState(role: String, streaming: Boolean, paused: Boolean, connectedCount: Int): LiveChipState = when (role) {
    "SEND" -> if (!streaming) LiveChipState.NOT_LIVE else if (paused) LiveChipState.PAUSED else LiveChipState.LIVE
    "RECEIVE" -> if (connectedCount > 0) LiveChipState.WATCHING else LiveChipState.WATCH_WAITING
    else -> if (connectedCount > 0) LiveChipState.RELAYING else LiveChipState.RELAY_WAITING
}

/** Status line of an active call. */
const val ACTIVE_CALL_STATUS = "Encrypted private call"

/** Onboarding shows only on a plain launch: not done yet, no launch extras, not recreated. */
fun shouldShowOnboarding(onboardingDone: Boolean, launchHasExtras: Boolean, recreated: Boolean): Boolean =
    !onboardingDone && !launchHasExtras && !recreated

/** Deterministic per-identity colour: a hash of the node prefix picks the hue, so one node
 * always gets the same colour. */
fun identityColor(nodePrefixHex: String): Int {
    var hash = 17
    // The hash may overflow to a negative value. floorMod still maps it into 0..359.
    for (c in nodePrefixHex.lowercase()) hash = 31 * hash + c.code
    // For example, "a" gives hash 17*31+97 = 624 and a hue of 264.
    return hsvToArgb(Math.floorMod(hash, 360).toFloat(), 0.55f, 0.80f)
}

/**
 * Expects h in 0..<360. Hue 264 with s 0.55 and v 0.80 gives 0xFF885BCC.
 */
private fun hsvToArgb(h: Float, s: Float, v: Float): Int {
    val c = v * s
    val x = c * (1f - kotlin.math.abs((h / 60f) % 2f - 1f))
    val m = v - c
    val (r, g, b) = when {
        h < 60f -> Triple(c, x, 0f)
        h < 120f -> Triple(x, c, 0f)
        h < 180f -> Triple(0f, c, x)
        h < 240f -> Triple(0f, x, c)
        h < 300f -> Triple(x, 0f, c)
        else -> Triple(c, 0f, x)
    }
    // toInt truncates, and coerceIn keeps float error from escaping 0..255.
    fun ch(value: Float) = ((value + m) * 255f).toInt().coerceIn(0, 255)
    return 0xFF shl 24 or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
}

/** Status text fit to show a person: technical messages and empty ones give null. */
private val TECHNICAL_STATUS = Regex("\\b(PHY|kbps|GATT|CoC|L2CAP|RFCOMM|MTU|PSM|BLE|ACL|HCI|SDU|codec)\\b|link to ", RegexOption.IGNORE_CASE)

/**
 * Trimming comes first, so a whitespace-only message gives null.
 */
fun displayStatus(message: String): String? = message.trim().takeIf { it.isNotEmpty() && !TECHNICAL_STATUS.containsMatchIn(it) }

/** Relay default ON, with the bench flag as the only override. */
fun relayDefaultOn(benchmarkLaunch: Boolean): Boolean = !benchmarkLaunch

/** Battery saver, or below 20% on battery, pauses relaying by itself. Otherwise charging,
 * or an unknown (negative) battery level, never pauses. */
const val RELAY_MIN_BATTERY_PERCENT = 20

fun relayAutoPaused(batteryPercent: Int, charging: Boolean, batterySaver: Boolean): Boolean =
    batterySaver || (!charging && batteryPercent in 0..<RELAY_MIN_BATTERY_PERCENT)

/** Panic wipe: the chosen gesture, the delay before the wipe runs, and the text typed to confirm a wipe. */
const val PREF_PANIC_GESTURE = "panic_wipe_gesture"
const val PANIC_WIPE_DELAY_MS = 3_000L
const val WIPE_CONFIRMATION_TEXT = "DELETE"

const val CALL_BACK_WAIT_MS = 20_000L

/** Set once the hold-to-mute tip has been shown. */
const val PREF_HOLD_MUTE_TIP_SHOWN = "tip_hold_mute_shown"

const val LINK_DETAIL_LINES = 6

/**
 * Heat takes precedence over battery, and only one notice is returned.
 */
fun videoHealthNotice(thermalReductionActive: Boolean, batteryPercent: Int, charging: Boolean): Int? = when {
    thermalReductionActive -> R.string.video_notice_hot
    // The range includes 20, while relayAutoPaused stops at 19. A negative, unknown level gives no
    // notice.
    !charging && batteryPercent in 0..20 -> R.string.video_notice_battery
    else -> null
}
