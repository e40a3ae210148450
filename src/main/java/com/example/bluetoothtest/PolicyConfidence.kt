package com.example.bluetoothtest

/**
 * How well a policy claim is supported by its [PolicySource]s.
 */
enum class PolicyConfidence { HIGH, MEDIUM, LOW }
