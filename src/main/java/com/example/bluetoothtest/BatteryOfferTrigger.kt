/*
 * Where an exemption offer comes from; the policy treats each one differently.
 */
package com.example.bluetoothtest

enum class BatteryOfferTrigger { ONBOARDING, SETTINGS, ALWAYS_ON_ROLE }
