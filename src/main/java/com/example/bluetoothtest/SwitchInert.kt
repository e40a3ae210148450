/*
 * Reports test switches that are set to a non-default value while a controlling switch leaves them
 * with no effect. RULES is a flat list of Rule objects built by masks. Each Rule pairs one arm
 * name and its default with a parent label and a predicate over Extras, and every arm from one
 * masks call shares that label and predicate. inert walks RULES in order and keeps a rule only
 * when its arm is present, differs from its default and its predicate holds. It then drops later
 * rules for an arm already kept and strips the test_ prefix. The Bundle overload turns a null
 * Bundle or a failing lookup into a null value, so such arms are skipped.
 */
package com.example.bluetoothtest

import android.os.Bundle

/**
 * Which test switches are doing nothing because the switch they hang off is off.
 */
object SwitchInert {

    /**
     * armDefault is compared through sameValue, and masked is given the whole Extras so it can
     * read any number of parent switches.
     */
    class Rule(
        val arm: String,
        val armDefault: Any,
        val parent: String,
        val masked: (Extras) -> Boolean
    )

    /** Read extras without caring which channel they came from. */
    fun interface Extras {
        /**
         * A null result means the switch is absent, and inert then never reports that arm.
         */
        fun value(name: String): Any?
    }

    /**
     * `(arm, parent)` facts. Each arm carries its literal default; the parent
     * names the condition under which the arm has no effect.
     */
    val RULES: List<Rule> = buildList {
        // Absent test_link_pacing reads as true, so nothing here is masked; with
        // test_link_pacing=false and test_link_pacer_seed=false (default true), inert yields
        // "link_pacer_seed | because link_pacing=false".
        addAll(masks(mapOf(
            "test_link_pacer_seed" to true,
            "test_link_pacer_peer_seed" to false,
            "test_join_probe_seed" to false,
            "test_on_time_seed_raise" to true,
            "test_seed_raise_drain_guard" to false,
            "test_relay_pace_head" to true,
            "test_relay_pace_lead_cap" to false
        ), parent = "link_pacing=false") { !bool(it, "test_link_pacing", true) })
        // These arms also appear in the first group; when both parents are off, distinctBy keeps
        // the earlier rule, so the report names link_pacing=false.
        addAll(masks(mapOf(
            "test_link_pacer_peer_seed" to false,
            "test_join_probe_seed" to false,
            "test_on_time_seed_raise" to true,
            "test_seed_raise_drain_guard" to false
        ), parent = "link_pacer_seed=false") { !bool(it, "test_link_pacer_seed", true) })
        addAll(masks(mapOf("test_seed_raise_drain_guard" to false),
            parent = "on_time_seed_raise=false") { !bool(it, "test_on_time_seed_raise", true) })
        addAll(masks(mapOf("test_seed_raise_drain_guard" to false),
            parent = "on_time_reports=false") { !bool(it, "test_on_time_reports", true) })
        addAll(masks(mapOf("test_start_rate_guard" to true),
            parent = "delivery_reports=false") { !bool(it, "test_delivery_reports", true) })
        addAll(masks(mapOf("test_relay_drain_sustained" to false),
            parent = "relay_time_queue=false") { !bool(it, "test_relay_time_queue", false) })
        // Absent test_relay_child_media_age counts as true, so this group is masked only when it
        // is explicitly false and bounded media age is not true.
        addAll(masks(mapOf(
            "test_relay_time_queue" to false,
            "test_relay_drain_sustained" to false
        ), parent = "relay_child_media_age=false+bounded_media_age=false") {
            !bool(it, "test_relay_child_media_age", true) &&
                !bool(it, "test_bounded_media_age", false)
        })
        // The arm test_relay_child_media_age is itself a parent in the group above, so one setting
        // can appear as both the arm and the reason.
        addAll(masks(mapOf(
            "test_relay_child_media_age" to true,
            "test_call_audio_headroom" to true
        ), parent = "bounded_media_age=true") { bool(it, "test_bounded_media_age", false) })
        addAll(masks(mapOf("test_relay_one_pdu_move" to false),
            parent = "relay_phy_guard=false") { !bool(it, "test_relay_phy_guard", true) })
        addAll(masks(mapOf(
            "test_relay_one_pdu_move" to false,
            "test_phy_direction_split" to false
        ), parent = "adaptive_phy=false") { !bool(it, "test_adaptive_phy", true) })
        addAll(masks(mapOf("test_adaptive_phy_split" to false),
            parent = "phy_direction_split=true") { bool(it, "test_phy_direction_split", false) })
        addAll(masks(mapOf("test_relay_stall_separate" to true),
            parent = "relay_child_stall_guard=false") { !bool(it, "test_relay_child_stall_guard", true) })
        addAll(masks(mapOf("test_relay_stall_separate" to true),
            parent = "relay_establish_fallback=false") { !bool(it, "test_relay_establish_fallback", true) })
        addAll(masks(mapOf("test_relay_hold_in_place" to true),
            parent = "relay_establish_fallback=false+relay_stall_holdoff=false+relay_refusal_escalation=false") {
            !bool(it, "test_relay_establish_fallback", true) &&
                !bool(it, "test_relay_stall_holdoff", true) &&
                !bool(it, "test_relay_refusal_escalation", true)
        })
        // The parent's fallback is the value of test_relay_child_reanchor, which itself defaults
        // to true; with relay_parent_watch absent and reanchor=false, the arm is masked.
        addAll(masks(mapOf("test_relay_parent_trickle" to true),
            parent = "relay_parent_watch=false") { !bool(it, "test_relay_parent_watch", bool(it, "test_relay_child_reanchor", true)) })
        addAll(masks(mapOf("test_relay_recovery_grace" to true),
            parent = "relay_prefer_parent=false") { !bool(it, "test_relay_prefer_parent", false) })
        // The default is an Int, so 1500.0 counts as the default through sameValue and is not
        // reported.
        addAll(masks(mapOf("test_playout_time_budget_ms" to 1500),
            parent = "playout_time_target=false") { !bool(it, "test_playout_time_target", false) })
        // Masked only when fragments are off and the head-of-line mode is unset or OFF.
        addAll(masks(mapOf("test_call_fragment_airtime_ms" to 0),
            parent = "call_video_fragments=false") {
            // string yields null when the extra is missing or is not a String, and a null result
            // from fromValue is treated the same as OFF.
            !bool(it, "test_call_video_fragments", false) &&
                CallHeadOfLine.Mode.fromValue(string(it, "test_call_head_of_line"))
                    .let { mode -> mode == null || mode == CallHeadOfLine.Mode.OFF }
        })
        addAll(masks(mapOf("test_call_handshake_deadline_all" to true),
            parent = "relayed_calls=true") { bool(it, "test_relayed_calls", false) })
        addAll(masks(mapOf(
            "test_relayed_calls_help" to true,
            "test_relayed_calls_consent" to true,
            "test_relayed_calls_max_relays" to 0,
            "test_relayed_calls_require" to 0,
            "test_relayed_calls_no_direct" to false
        ), parent = "relayed_calls=false") { !bool(it, "test_relayed_calls", false) })
        addAll(masks(mapOf(
            "test_call_native_opus_fec" to true,
            "test_call_native_opus_dtx" to false,
            "test_call_native_opus_loss_pct" to 10
        ), parent = "call_native_opus=false") { !bool(it, "test_call_native_opus", false) })
        addAll(masks(mapOf(
            "test_adv_inplace_boost" to true,
            "test_adv_inplace_keep_set" to true
        ), parent = "stable_adv_address=false") { !bool(it, "test_stable_adv_address", true) })
        // test_wifi_force_carrier has a String default compared with ==, so any other text,
        // including "AUTO", counts as non-default.
        addAll(masks(mapOf(
            "test_wifi_wider_reach" to false,
            "test_wifi_direct" to false,
            "test_wifi_icm" to false,
            "test_wifi_ble_standby_low_power" to false,
            "test_wifi_allow_24ghz" to false,
            "test_wifi_share_attach" to false,
            "test_wifi_force_carrier" to "auto",
            "test_wifi_aware_derived_port" to true,
            "test_wifi_aware_require_channel" to false
        ), parent = "wifi_carrier=false") { !bool(it, "test_wifi_carrier", false) })
    }

    /** @param name the switch, without the `test_` prefix. */
    data class Inert(val name: String, val parent: String) {
        /**
         * Formats one report line, with the parent label as given in the rule.
         */
        fun line(): String = "BENCHMARK switch_inert: $name | because $parent"
    }

    /**
     * Arms set to a non-default value while their parent masks them.
     * Order follows [RULES].
     */
    fun inert(extras: Extras): List<Inert> = RULES.filter { rule ->
        val own = extras.value(rule.arm)
        // The null check runs first, so the masked predicate is evaluated only for arms that are
        // actually set.
        own != null && !sameValue(own, rule.armDefault) && rule.masked(extras)
    }.distinctBy { it.arm }
        .map { Inert(it.arm.removePrefix("test_"), it.parent) }

    /** For callers that hold a [Bundle]. */
    fun inert(extras: Bundle?): List<Inert> = inert(Extras { name ->
        extras?.let { runCatching { @Suppress("DEPRECATION") it.get(name) }.getOrNull() }
    })

    /** Numbers compare by value, so `1500` (Int) and `1500.0` (Double) are equal. */
    private fun sameValue(value: Any, default: Any): Boolean =
        if (value is Number && default is Number) value.toDouble() == default.toDouble()
        else value == default

    /**
     * Each arm becomes its own Rule, and all of them share the same parent text and the same
     * predicate instance.
     */
    private fun masks(arms: Map<String, Any>, parent: String, masked: (Extras) -> Boolean) =
        arms.map { (arm, default) -> Rule(arm, default, parent, masked) }

    /**
     * Only a real Boolean counts, so the string "false" or the number 0 falls back to the default.
     */
    private fun bool(extras: Extras, name: String, default: Boolean) =
        extras.value(name) as? Boolean ?: default

    /**
     * Any value that is not a String, including a missing one, yields null.
     */
    private fun string(extras: Extras, name: String) = extras.value(name) as? String
}
