/*
 * Lists every reason WifiNotUsed.reason can return, each tied to its own string resource. Cases
 * without the OTHER_ prefix, except NO_COMMON_WAY and DID_NOT_HOLD, come from local device facts;
 * the rest come from the peer. The order of WifiNotUsed's rules, not the order here, decides which
 * reason wins.
 */
package com.example.bluetoothtest

import androidx.annotation.StringRes

/**
 * Why Wi-Fi is not used, as resolved by [WifiNotUsed]. Each case carries
 * exactly one string resource in [res].
 */
enum class WifiNotUsedReason(@StringRes val res: Int) {
    SWITCHED_OFF(R.string.wifi_not_used_switched_off),
    /**
     * Chosen only on API 30 to 32, when wider reach and Direct are both switched off.
     */
    WIDER_REACH_OFF(R.string.wifi_not_used_wider_reach_off),
    WIFI_OFF(R.string.wifi_not_used_wifi_off),
    HOTSPOT(R.string.wifi_not_used_hotspot),
    BATTERY_SAVER(R.string.wifi_not_used_battery_saver),
    BATTERY_LOW(R.string.wifi_not_used_battery_low),
    HEAT(R.string.wifi_not_used_heat),
    NETWORK_24GHZ(R.string.wifi_not_used_network_24ghz),
    NEEDS_PERMISSION(R.string.wifi_not_used_needs_permission),
    NEEDS_LOCATION(R.string.wifi_not_used_needs_location),
    THIS_PHONE_UNSUPPORTED(R.string.wifi_not_used_this_phone_unsupported),
    BUSY(R.string.wifi_not_used_busy),
    RECENT_PROBLEM(R.string.wifi_not_used_recent_problem),
    OTHER_NO_WIFI(R.string.wifi_not_used_other_no_wifi),
    OTHER_BUSY(R.string.wifi_not_used_other_busy),
    OTHER_WIFI_OFF(R.string.wifi_not_used_other_wifi_off),
    OTHER_BATTERY_OR_HEAT(R.string.wifi_not_used_other_battery_or_heat),
    OTHER_NETWORK_24GHZ(R.string.wifi_not_used_other_network_24ghz),
    OTHER_DECLINED(R.string.wifi_not_used_other_declined),
    NO_COMMON_WAY(R.string.wifi_not_used_no_common_way),
    /**
     * Chosen for SETUP_FAILED or LIMIT_OR_COOLDOWN declines, and for any stop reason except
     * no_tuple, call_ended and switch_off.
     */
    DID_NOT_HOLD(R.string.wifi_not_used_did_not_hold),
}
