package com.example.bluetoothtest

import android.Manifest

object RuntimePermissionPlan {
    private const val ANDROID_12 = 31
    private const val ANDROID_13 = 33

    /**
     * Permissions asked during onboarding. CAMERA is included only without call
     * readiness; notifications come last and only from Android 13.
     */
    fun onboarding(sdkInt: Int, callReadiness: Boolean = true): List<String> = buildList {
        // From API 31 the three Bluetooth grants replace fine location, which older releases
        // require for scanning.
        if (sdkInt >= ANDROID_12) {
            add(Manifest.permission.BLUETOOTH_CONNECT)
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
        } else {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Without call readiness the list carries CAMERA, for example API 33 gives CONNECT, SCAN,
        // ADVERTISE, CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS.
        if (!callReadiness) add(Manifest.permission.CAMERA)
        add(Manifest.permission.RECORD_AUDIO)
        if (sdkInt >= ANDROID_13) add(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * With call readiness this is the onboarding set; without it, the onboarding
     * set including CAMERA but without notifications.
     */
    fun readiness(sdkInt: Int, callReadiness: Boolean = true): List<String> =
        if (callReadiness) {
            // Uses the default call readiness, so this set never contains CAMERA.
            onboarding(sdkInt)
        } else {
            // Notifications are removed after building, so the order of the remaining grants
            // matches onboarding.
            onboarding(sdkInt, false).filter { it != Manifest.permission.POST_NOTIFICATIONS }
        }

    /** The readiness set without notifications. */
    fun endpoint(sdkInt: Int, callReadiness: Boolean = true): List<String> =
        readiness(sdkInt, callReadiness).filter { it != Manifest.permission.POST_NOTIFICATIONS }

    /**
     * Permissions a screen needs: media grants when it captures media, and
     * Bluetooth or location grants depending on the SDK level and BLE use.
     */
    fun required(
        sdkInt: Int,
        capturesMedia: Boolean,
        needsCamera: Boolean,
        needsBleAccess: Boolean,
    ): List<String> = buildList {
        if (capturesMedia) {
            if (needsCamera) add(Manifest.permission.CAMERA)
            add(Manifest.permission.RECORD_AUDIO)
        }
        // On API 31 and above CONNECT is required even without BLE access; below that, no
        // Bluetooth-related grant is needed unless BLE is used.
        if (sdkInt >= ANDROID_12) {
            add(Manifest.permission.BLUETOOTH_CONNECT)
            if (needsBleAccess) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_ADVERTISE)
            }
        } else if (needsBleAccess) {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Never during a transport experiment. Otherwise a call screen captures
     * media, the call list does so without call readiness, and any other screen
     * does so while sending.
     */
    fun screenCapturesMedia(
        sending: Boolean,
        onCallScreen: Boolean,
        onCallList: Boolean,
        callReadiness: Boolean,
        transportExperiment: Boolean,
    ): Boolean = !transportExperiment &&
        (onCallScreen || (onCallList && !callReadiness) || (sending && !onCallList))

    /** The main screen waits while onboarding is open, unless launched by automation. */
    fun mainScreenWaits(onboardingOpen: Boolean, automationLaunch: Boolean): Boolean =
        onboardingOpen && !automationLaunch

    /** Missing permissions except those the user already refused during onboarding. */
    fun afterOnboarding(missing: List<String>, refusedInOnboarding: Set<String>): List<String> =
        missing.filterNot(refusedInOnboarding::contains)
}
