package com.example.bluetoothtest

import android.app.ActivityManager
import android.os.Build

/**
 * Foreground-service type and session lifecycle policy kept pure for unit coverage.
 */
object ServiceTypePolicy {
    /** Prerequisite permission for the connected-device foreground-service type. */
    const val CONNECTED_DEVICE_PREREQUISITE_PERMISSION =
        "android.permission.CHANGE_WIFI_STATE"

    /** Flag values mirror ServiceInfo but stay plain ints.
     *  LOCATION matches ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION.
     */
    const val LOCATION: Int = 8
    /**
     * These stay private; callers test and strip location through hasLocation and withoutLocation.
     */
    private const val CONNECTED_DEVICE: Int = 16
    private const val CAMERA: Int = 64
    private const val MICROPHONE: Int = 128

    fun hasLocation(types: Int): Boolean = (types and LOCATION) != 0
    fun withoutLocation(types: Int): Int = types and LOCATION.inv()

    /**
     * Lower importance numbers mean more foreground, so IMPORTANCE_FOREGROUND itself and anything
     * more important count.
     */
    fun isForegroundImportance(importance: Int): Boolean =
        importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

    /** LOCATION is wanted only on API 29–30, with the policy active, location enabled and fine
     * location granted, while the app is visible or the type is already held. */
    fun locationTypeWanted(
        sdk: Int,
        policyActive: Boolean,
        locationEnabled: Boolean,
        fineLocationGranted: Boolean,
        appVisible: Boolean,
        alreadyHeld: Boolean,
        // Final distribution gate.
        distributionAllows: Boolean = true
    ): Boolean = distributionAllows && policyActive && sdk in Build.VERSION_CODES.Q until Build.VERSION_CODES.S &&
        locationEnabled && fineLocationGranted && (appVisible || alreadyHeld)

    /**
     * Returns kept types to dropped types. Example on API 34: types 192 (camera and microphone)
     * with only camera granted gives 64 to 128.
     */
    fun withoutUngrantedTypes(sdk: Int, types: Int, cameraGranted: Boolean, microphoneGranted: Boolean): Pair<Int, Int> {
        // Before API 34 the types pass unchanged; from 34 on, ungranted camera/microphone types are shed.
        if (sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return types to 0
        var dropped = 0
        if (types and CAMERA != 0 && !cameraGranted) dropped = dropped or CAMERA
        if (types and MICROPHONE != 0 && !microphoneGranted) dropped = dropped or MICROPHONE
        return (types and dropped.inv()) to dropped
    }

    fun refusedLine(types: Int, reason: String, stage: String): String =
        "fgs_type_refused: types=${foregroundTypeLabelsWithLocation(types)} | reason=$reason | stage=$stage"

    /**
     * Location is labelled apart from the other flags. When the other labels read "none", the
     * result is "location" alone rather than "none+location".
     */
    fun foregroundTypeLabelsWithLocation(types: Int): String {
        val base = foregroundTypeLabels(types and LOCATION.inv())
        return if (hasLocation(types)) (if (base == "none") "location" else "$base+location") else base
    }

    /**
     * A missing status text forces ACTIVE even when nothing is in use.
     */
    enum class SessionKind { IDLE_AVAILABILITY, ACTIVE }

    /** Idle availability only when nothing is in use and a status text is shown; otherwise active. */
    fun sessionKind(usesCamera: Boolean, usesMicrophone: Boolean, ongoingCall: Boolean, relayStopAction: Boolean, audioLive: Boolean, hasStatusText: Boolean): SessionKind =
        if (usesCamera || usesMicrophone || ongoingCall || relayStopAction || audioLive || !hasStatusText) SessionKind.ACTIVE else SessionKind.IDLE_AVAILABILITY


    /**
     * A null latency logs "unknown". Permissions render as name:Y or name:N joined by commas, and
     * an empty list leaves the field blank.
     */
    fun startLine(types: Int, latencyMs: Long?, permissions: List<Pair<String, Boolean>>): String {
        val typeLabels = foregroundTypeLabelsWithLocation(types)
        val observedLatency = latencyMs?.toString() ?: "unknown"
        val effectivePermissions = permissions.joinToString(",") { (name, granted) -> "$name:${if (granted) "Y" else "N"}" }
        return "fgs_start: types=$typeLabels | latency_ms=$observedLatency | permissions=$effectivePermissions"
    }

    /**
     * A null type logs "none"; the action is always stop.
     */
    fun timeoutLine(startId: Int, fgsType: Int?): String =
        "fgs_timeout: startId=$startId | type=${fgsType?.let(::foregroundTypeLabelsWithLocation) ?: "none"} | action=stop"
}
