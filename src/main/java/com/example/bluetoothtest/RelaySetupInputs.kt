/*
 * Bundles nine yes-or-no flags and two counts about a relay setup into one immutable value.
 */
package com.example.bluetoothtest

/**
 * Being a data class, it gets equals and copy, which compare or change fields one by one.
 */
data class RelaySetupInputs(
    val featureOn: Boolean,
    val helperAllowed: Boolean,
    val paused: Boolean,
    val busy: Boolean,
    val rateLimited: Boolean,
    val parentIsSelf: Boolean,
    val parentIsTarget: Boolean,
    val targetIsSelf: Boolean,
    val budget: Int,
    val maxRelays: Int,
    val routeAvailable: Boolean,
)
