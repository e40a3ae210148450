/*
 * Starts a foreground service with at most three attempts: the requested types, the same types
 * without location, then connected-device alone. It returns the requested types, the types that
 * actually started (0 when none did) and a cause string. Caller-supplied predicates decide which
 * failures may fall back; any other failure is rethrown.
 */
package com.example.bluetoothtest

import android.content.pm.ServiceInfo

/**
 * The service's fallback sequence: requested → without location → connectedDevice
 * only. Only a refusal recognised by [isRefusal] (with fallback enabled) or a
 * missing type permission may take a fallback step; anything else is rethrown.
 */
class ForegroundStartSequence(
    private val start: (foregroundTypes: Int) -> Unit,
    private val fallbackEnabled: () -> Boolean,
    private val isRefusal: (Throwable) -> Boolean,
    private val isMissingPermission: (Throwable) -> Boolean = ::isForegroundTypePermissionMissing,
    private val onTypeRefused: (foregroundTypes: Int) -> Unit = {},
) {
    fun run(requested: Int): ForegroundServiceOutcome {
        var types = requested
        // The location type is optional: any failure with it retries without it.
        var locationDrop: String? = null
        if (ServiceTypePolicy.hasLocation(types)) {
            try {
                start(types)
                return ForegroundServiceOutcome(requested, types, null)
            } catch (e: RuntimeException) {
                // The drop reason is kept so later outcomes carry it, joined with "; " before any
                // further cause.
                locationDrop = "location type dropped, ${describe(e)}"
                types = ServiceTypePolicy.withoutLocation(types)
            }
        }
        try {
            start(types)
            return ForegroundServiceOutcome(requested, types, locationDrop)
        } catch (e: RuntimeException) {
            val missingConnectedDevice = isMissingPermission(e)
            // A missing type permission always falls back, even when fallback is disabled; any
            // other failure needs fallback enabled and a recognised refusal.
            if (!missingConnectedDevice && (!fallbackEnabled() || !isRefusal(e))) throw e
            // Only the missing-permission case reports the refused types.
            if (missingConnectedDevice) onTypeRefused(types)
            val cause = listOfNotNull(locationDrop, describe(e)).joinToString("; ")
            val fallbackType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            // When the failed types were already connected-device alone, retrying them cannot
            // help, so the outcome reports 0 started types.
            if (types == fallbackType) {
                return ForegroundServiceOutcome(requested, 0, cause)
            }
            return try {
                start(fallbackType)
                ForegroundServiceOutcome(requested, fallbackType, cause)
            } catch (e: RuntimeException) {
                // On this last attempt a refusal is accepted whether or not fallback is enabled.
                if (isRefusal(e) || isMissingPermission(e)) {
                    ForegroundServiceOutcome(requested, 0, "$cause; fallback ${describe(e)}")
                } else {
                    throw e
                }
            }
        }
    }

    private fun describe(error: Throwable): String = "${error.javaClass.simpleName}: ${error.message}"
}
