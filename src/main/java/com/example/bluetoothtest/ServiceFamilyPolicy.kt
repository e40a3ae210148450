/*
 * Holds three device-policy entries for the session service and decides whether each applies on
 * the current phone. Each entry ties an id and a DeviceMatcher on SDK level to its effects, with
 * text fields that describe behaviour, sources, evidence, confidence and fallback. isActive needs
 * two things to hold: the matcher must accept the given DeviceTraits, and DevicePolicyOff must not
 * report the id as switched off by the disabled set or the traits' own policyOff. activeHere feeds
 * isActive the current traits and DeviceFamilyPolicy.switchedOff and turns any exception into
 * false. The three public accessors go through activeHere, so a failure to read traits shows up as
 * an inactive policy, not a crash.
 */
package com.example.bluetoothtest

import android.os.Build

/**
 * The device-family policy entries for the session service: the Android 10-11 location
 * foreground-service type, the session wake lock and the boot resume.
 */
internal object ServiceFamilyPolicy {

    /**
     * DevicePolicyOff.isOff receives this id along with the disabled set, so changing the text
     * changes which switch-off entries can name this policy. The same holds for the two ids below.
     */
    const val LOCATION_FGS_ID = "android10-11-background-scan-needs-location-fgs"
    /**
     * Id of the wake-lock entry. It is const, so it is inlined wherever it is used and is ready
     * before any entry below is built.
     */
    const val SESSION_WAKE_LOCK_ID = "fgs-session-wake-lock"
    /**
     * Id of the boot-resume entry. Like the ids above, it only takes part in the switch-off check
     * and in the entry's own id field.
     */
    const val BOOT_RESUME_ID = "boot-resume-after-restart"
    /**
     * All three entries share this one reviewed stamp. To give one entry a different review value,
     * that entry needs its own constant.
     */
    private const val REVIEWED = "2026-10-14"

    // Commit of the Don't Kill My App pages that are cited.
    private const val DKMA_COMMIT = "3616bc8b3b6b3910ac204e107ff0dfd6064f877c"

    /**
     * This source is kept as a val because the location entry lists it. Properties of an object
     * are initialized in declaration order, and this is not a const. It must therefore stay above
     * LOCATION_FGS, or that entry's sources list would capture null in its place.
     */
    private val BT_PERMISSIONS_DOC = PolicySource(
        PolicySourceKind.PLATFORM_DOC,
        "https://developer.android.com/develop/connectivity/bluetooth/bt-permissions",
        "Android 10/11: an app that runs a service must also declare ACCESS_BACKGROUND_LOCATION " +
            "to discover Bluetooth devices",
    )

    /**
     * The matcher bounds this entry to API levels Q and R (29 and 30). On an API 31 phone, for
     * example, the matcher rejects the traits, so locationTypeActive returns false whatever the
     * switches say. Of all the fields here, only id and matcher feed isActive. The behaviour,
     * sources, confidence and fallback strings are descriptive data. The effect listed is
     * LocationForegroundServiceType. The entry has no arm, so no switch beyond the off set gates
     * it in this object.
     */
    val LOCATION_FGS = DevicePolicyEntry(
        id = LOCATION_FGS_ID,
        title = "Android 10-11 background scan results need a location-type foreground service",
        matcher = DeviceMatcher(sdkMin = Build.VERSION_CODES.Q, sdkMax = Build.VERSION_CODES.R),
        effects = listOf(LocationForegroundServiceType),
        behaviour = "The session service adds the location foreground-service type on Android 10-11, " +
            "only when the service is started with the app visible, the Location switch is on and " +
            "FINE location is granted. If Android refuses the combination the location type is " +
            "dropped and the rest of the session starts as before (reported as refused= in " +
            "BENCHMARK foreground_service). No ACCESS_BACKGROUND_LOCATION permission is requested. " +
            "The user is told the Location switch must be on (batch S).",
        sources = listOf(
            BT_PERMISSIONS_DOC,
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/refs/tags/android-11.0.0_r1/src/com/android/bluetooth/gatt/GattService.java",
                "scanClient.hasLocationPermission is decided when the scan registers; results are " +
                    "delivered only if it holds and Location is not off",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/packages/apps/Bluetooth/+/refs/tags/android-11.0.0_r1/src/com/android/bluetooth/Utils.java",
                "checkCallerHasFineLocation: AppOps FINE_LOCATION check (while-in-use for a " +
                    "background app without a location foreground service)",
            ),
            PolicySource(
                PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/develop/sensors-and-location/location/background",
                "a foreground service of type location counts as in-use for location access",
            ),
            PolicySource(
                PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/develop/background-work/services/fgs/service-types#location",
                "location type: the user must have location services on and FINE or COARSE granted",
            ),
        ),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "none: not yet measured on an Android 10 or 11 phone " +
                "(lock the phone, bring a second phone in range, count scan results)",
        ),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        origin = "Device-family backlog B-01 / design decision Q37 (2026-10-14): background scans on " +
            "Android 10-11 returned nothing.",
        confidenceNote = "HIGH that the requirement is documented and that the stack code gates on " +
            "it; MEDIUM that a connectedDevice-only service fails on real Android 10/11 OEM builds " +
            "and that the location type fixes it: unmeasured. Meshtastic ships " +
            "connectedDevice|location without background location. Play needs a location " +
            "foreground-service declaration (demo video).",
        area = PolicyArea.BACKGROUND,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = "The session service declares camera, microphone, connectedDevice and " +
            "mediaPlayback only, as before.",
    )

    /**
     * This entry sets only sdkMin = Q, so on any traits that DeviceMatcher treats as Q or newer,
     * the match never fails by an upper bound. The arm pairs the switch label with a lambda that
     * reads ServiceSwitches.sessionWakeLock each time it is invoked, so it reflects the switch at
     * that moment rather than a value taken when the object was built. isActive here does not call
     * the arm; it checks only the matcher and the off switches.
     */
    val SESSION_WAKE_LOCK = DevicePolicyEntry(
        id = SESSION_WAKE_LOCK_ID,
        title = "Partial wake lock during a screen-off active session (Experimental)",
        matcher = DeviceMatcher(sdkMin = Build.VERSION_CODES.Q),
        effects = listOf(SessionWakeLockEffect),
        behaviour = "Only with the Experimental switch test_session_wake_lock=true: a renewable " +
            "PARTIAL_WAKE_LOCK (meshlive:session, 90 s safety timeout renewed every minute) is held " +
            "after startForeground succeeded, while the screen is off and the session is an active " +
            "hop (not idle availability), up to a daily budget; released when the service ends. " +
            "Default off: no lock is taken.",
        sources = listOf(
            PolicySource(
                PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/develop/background-work/background-tasks/awake",
                "a foreground service keeps the process alive, not the CPU; hold a partial wake " +
                    "lock only for the work that needs it",
            ),
            PolicySource(
                PolicySourceKind.AOSP_SOURCE,
                "https://android.googlesource.com/platform/frameworks/base/+/refs/tags/android-13.0.0_r1/services/core/java/com/android/server/power/PowerManagerService.java",
                "setWakeLockDisabledStateLocked: in Doze a wake lock is disabled only for a " +
                    "non-allowlisted UID worse than BOUND_FOREGROUND_SERVICE; Low Power Standby " +
                    "disables it too",
            ),
            PolicySource(
                PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/google/play/vitals/excessive-wakelock",
                "Play vitals: 2 h or more of screen-off partial wake lock in 24 h is excessive",
            ),
            PolicySource(
                PolicySourceKind.VENDOR_DOC,
                "https://github.com/urbandroid-team/dont-kill-my-app/blob/$DKMA_COMMIT/_vendors/samsung.md",
                "Don't Kill My App (community-maintained): Samsung One UI 3-5 blocks wake locks " +
                    "in foreground services",
            ),
        ),
        sourceStatus = PolicySourceStatus.PARTIAL,
        evidence = listOf(
            "none: not measured on a screen-off relay; needs dumpsys power and timer lateness with the lock on and off",
        ),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        origin = "Device-family backlog B-04: no partial wake lock existed (grep: only a proximity lock in PrivateCallAudioSession).",
        confidenceNote = "The AOSP rule is certain; whether MeshLive timers stall without the lock, " +
            "and whether OEM builds honour a foreground-service lock, is unmeasured. A held lock does " +
            "not prove the CPU stays awake. Who may flip the default (sideload build only) is user " +
            "question Q-N5.",
        area = PolicyArea.BACKGROUND,
        validation = PolicyValidation.EXPERIMENTAL,
        fallback = "No wake lock is held (the shipped behaviour).",
        arm = PolicyArm("test_session_wake_lock=true") { ServiceSwitches.sessionWakeLock },
    )

    /**
     * This entry has the same SDK floor as the wake-lock entry and also carries an arm. Here the
     * arm's lambda reads ServiceSwitches.bootResume on each call. Its confidence is LOW, while the
     * other two entries are MEDIUM. bootResumeActive can therefore return true on a matching
     * device that is not switched off, even though isActive does not read this arm.
     */
    val BOOT_RESUME = DevicePolicyEntry(
        id = BOOT_RESUME_ID,
        title = "Start the connectedDevice foreground service after a restart or an update " +
            "(Experimental, opt-in)",
        matcher = DeviceMatcher(sdkMin = Build.VERSION_CODES.Q),
        effects = listOf(BootResumeEffect),
        behaviour = "Only after the user turns on the opt-in setting (or test_boot_resume=true in a " +
            "debug build): a receiver for BOOT_COMPLETED, the OEM quick-boot broadcasts and " +
            "MY_PACKAGE_REPLACED starts only the connectedDevice foreground service (no camera, no " +
            "microphone: Android 15 forbids those from BOOT_COMPLETED). The receiver component is " +
            "disabled in the manifest and is enabled only while the opt-in is on, so a default " +
            "install runs nothing at boot.",
        sources = listOf(
            PolicySource(
                PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/about/versions/15/behavior-changes-15#fgs-boot-completed",
                "Android 15: BOOT_COMPLETED receivers may not start dataSync, camera, mediaPlayback, " +
                    "phoneCall, mediaProjection or microphone services; connectedDevice is allowed",
            ),
            PolicySource(
                PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/develop/background-work/services/fgs/restrictions-bg-start",
                "ACTION_BOOT_COMPLETED and ACTION_MY_PACKAGE_REPLACED are exemptions from the " +
                    "Android 12 background foreground-service start rule",
            ),
            PolicySource(
                PolicySourceKind.VENDOR_DOC,
                "https://github.com/urbandroid-team/dont-kill-my-app/blob/$DKMA_COMMIT/_vendors/xiaomi.md",
                "Don't Kill My App (community-maintained): Xiaomi and some other makers also require " +
                    "the autostart permission",
            ),
        ),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "none: not run on a phone; the in-process relay host that continues after the service starts is not part of this entry",
        ),
        confidence = PolicyConfidence.LOW,
        reviewed = REVIEWED,
        origin = "Device-family backlog B-06: a relay phone that reboots stays off the mesh until someone opens the app.",
        confidenceNote = "The platform rules are official (HIGH). That a started service alone resumes " +
            "relaying is not true yet: the relay controllers live in the activity, so the end-to-end " +
            "value is unproven. Autostart-permission makers may block the broadcast. User question " +
            "Q-N2 decides whether this ships.",
        area = PolicyArea.BACKGROUND,
        validation = PolicyValidation.EXPERIMENTAL,
        fallback = "Nothing starts at boot (the shipped behaviour).",
        arm = PolicyArm("test_boot_resume=true") { ServiceSwitches.bootResume },
    )

    /**
     * This list must be declared after the three entries. Moving it above them would fill it with
     * nulls, because object properties initialize top to bottom. Its order is location, wake lock,
     * boot resume, and anyone iterating the list sees them in that order.
     */
    val entries: List<DevicePolicyEntry> = listOf(LOCATION_FGS, SESSION_WAKE_LOCK, BOOT_RESUME)

    /** Whether [entry] applies on [traits] and has not been switched off. */
    fun isActive(entry: DevicePolicyEntry, traits: DeviceTraits, disabled: Set<String>): Boolean =
        entry.matcher.matches(traits) && !DevicePolicyOff.isOff(entry.id, disabled, traits.policyOff)

    // Any failure while reading the device traits or switches counts as inactive.
    private fun activeHere(entry: DevicePolicyEntry): Boolean =
        runCatching { isActive(entry, DeviceTraits.current(), DeviceFamilyPolicy.switchedOff) }
            .getOrDefault(false)

    /** Whether the location foreground-service type policy is active on this device. */
    fun locationTypeActive(): Boolean = activeHere(LOCATION_FGS)

    /** Whether the session wake lock policy is active on this device. */
    fun sessionWakeLockActive(): Boolean = activeHere(SESSION_WAKE_LOCK)

    /** Whether the boot resume policy is active on this device. */
    fun bootResumeActive(): Boolean = activeHere(BOOT_RESUME)
}
