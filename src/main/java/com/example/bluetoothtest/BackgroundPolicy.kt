/*
 * Builds a fixed catalogue of background-reliability policy entries as DevicePolicyEntry values
 * held in one object. Diagnostic checks go through the private check helper, which wraps one
 * BackgroundCheck kind with a shared source status, origin, area and validation. Per-vendor
 * guidance goes through oem, which wraps one OemBackgroundGuidance with its vendor page and the
 * shared Doze document as sources. The foreground-service fallback entry is built directly. The
 * entries list joins the single entries, the vendor list and BackgroundOem.entries in that order.
 * Property initialisers run top to bottom, so any value the helpers read must be declared above
 * the first helper call.
 */
package com.example.bluetoothtest

/**
 * Background-reliability policy entries: Android background checks and per-vendor
 * guidance from Don't Kill My App pinned at [DKMA_COMMIT]. Diagnostics/guidance only;
 * nothing is changed on the phone.
 */
object BackgroundPolicy {

    /** Pinned commit of the Don't Kill My App repository used for the vendor pages. */
    const val DKMA_COMMIT = "3616bc8b3b6b3910ac204e107ff0dfd6064f877c"
    /**
     * Base path for the pinned vendor pages, built by string template from DKMA_COMMIT. Both
     * values are const, so the template is still a compile-time constant and can be read at any
     * point of object initialisation. oem appends "/<dkmaFile>.md", so a dkmaFile of realme gives
     * this base followed by /realme.md. SONY_STAMINA and two vendor entries also append a file
     * name by hand in their own sources. Changing the pinned commit therefore moves every vendor
     * source in this object at once, including those hand-built ones.
     */
    private const val DKMA_BLOB =
        "https://github.com/urbandroid-team/dont-kill-my-app/blob/$DKMA_COMMIT/_vendors"
    /**
     * Review stamp copied into the reviewed field of every entry this object builds: the check
     * entries, the vendor entries and FGS_START_FALLBACK. It is const, so it is safe to read from
     * check and oem at any point of initialisation. DOZE_DOC below is an ordinary val and does not
     * have that guarantee.
     */
    private const val REVIEWED = "2026-10-10"

    /**
     * Shared platform-document source. BATTERY_OPTIMIZATION lists it third, and oem places it
     * second, after the vendor page, in every vendor entry. It is an ordinary val that is assigned
     * only when the object initialiser reaches this line. It must stay above the first check or
     * oem call. Otherwise oem would read the field before it is set, and an unset reference would
     * go into a non-null source list.
     */
    private val DOZE_DOC = PolicySource(PolicySourceKind.PLATFORM_DOC,
        "https://developer.android.com/training/monitoring-device-state/doze-standby",
        "Doze and App Standby; apps may send users to ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS")

    /**
     * This is the only check entry that passes its own confidenceNote; every other check entry
     * takes the default note from check. Its single effect is
     * BackgroundCheck(BATTERY_OPTIMIZATION). Its three sources are two API references followed by
     * DOZE_DOC. The behaviour text describes an exemption prompt and the ADVISORY and
     * ACTION_NEEDED levels, but this entry only carries that text together with the matcher and
     * the check kind. No prompt or level is chosen in this file.
     */
    val BATTERY_OPTIMIZATION = check(
        id = "bg-battery-optimization",
        title = "Battery optimisation is on for this app",
        kind = BackgroundCheckKind.BATTERY_OPTIMIZATION,
        matcher = DeviceMatcher(),
        behaviour = "Reports PowerManager.isIgnoringBatteryOptimizations()==false. The app now " +
            "offers the system's one-tap exemption prompt (ACTION_REQUEST_IGNORE_BATTERY_" +
            "OPTIMIZATIONS) in onboarding, from Settings and when an always-on role " +
            "(relaying, background availability) is turned on (design decision Q38); the " +
            "issue's first action is that prompt and the battery-optimisation list screen is " +
            "the fallback. The issue is ADVISORY, and ACTION_NEEDED while an always-on role " +
            "is on and the app is not exempt.",
        sources = listOf(
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/os/PowerManager#isIgnoringBatteryOptimizations(java.lang.String)",
                "true when the app is on the device-idle allow list"),
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/provider/Settings#ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                "shows the system dialog that asks to let the app ignore battery optimisations; needs the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission"),
            DOZE_DOC,
        ),
        confidence = PolicyConfidence.HIGH,
        fallback = "No battery-optimisation notice.",
        confidenceNote = "API behaviour is documented; Play review treats the prompt as " +
            "restricted (sideload build), and a few makers hide the prompt, hence the " +
            "list-screen fallback.",
    )

    /**
     * Built with the check defaults: one BackgroundCheck effect, a one-element evidence list
     * holding the default string, and the default confidence note. Confidence is HIGH, as for
     * BATTERY_OPTIMIZATION and STANDBY_BUCKET. The matcher sets no SDK floor or manufacturer set,
     * unlike UNUSED_APP_RESTRICTIONS and SONY_STAMINA.
     */
    val BACKGROUND_RESTRICTED = check(
        id = "bg-background-restricted",
        title = "The user restricted this app's background activity",
        kind = BackgroundCheckKind.BACKGROUND_RESTRICTED,
        matcher = DeviceMatcher(),
        behaviour = "Reports ActivityManager.isBackgroundRestricted() and links the app's " +
            "settings page.",
        sources = listOf(
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/app/ActivityManager#isBackgroundRestricted()",
                "true when the user restricted background activity; background services and jobs are stopped"),
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/topic/performance/background-optimization",
                "Background restrictions"),
        ),
        confidence = PolicyConfidence.HIGH,
        fallback = "No background-restriction notice.",
    )

    /**
     * Standby buckets are Android integer constants, and a larger value means a less-used bucket.
     * Per the behaviour text, a reading of 40 (RARE) or 45 (RESTRICTED) is reported. Lower buckets
     * such as 10 (ACTIVE), 20 (WORKING_SET) or 30 (FREQUENT) are not reported. The value 45 exists
     * only from API 30, so on older phones only RARE can appear. The second source text records
     * the two threshold numbers the behaviour depends on.
     */
    val STANDBY_BUCKET = check(
        id = "bg-standby-bucket",
        title = "App standby bucket is rare or restricted",
        kind = BackgroundCheckKind.STANDBY_BUCKET,
        matcher = DeviceMatcher(),
        behaviour = "Reports UsageStatsManager.getAppStandbyBucket() at RARE (40) or " +
            "RESTRICTED (45, API 30+).",
        sources = listOf(
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/app/usage/UsageStatsManager#getAppStandbyBucket()",
                "STANDBY_BUCKET_RARE = 40, STANDBY_BUCKET_RESTRICTED = 45"),
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/topic/performance/appstandby", "App Standby Buckets"),
        ),
        confidence = PolicyConfidence.HIGH,
        fallback = "No standby-bucket notice.",
    )

    /**
     * This is the only check entry whose DeviceMatcher sets a floor. sdkMin = 30 is the Android
     * level where PackageManager.isAutoRevokeWhitelisted exists, so the API named in the behaviour
     * text is present on matching phones. Confidence is MEDIUM, as for POWER_SAVE_MODE. The
     * platform hibernation page comes before the API reference in its sources, the reverse of the
     * other checks.
     */
    val UNUSED_APP_RESTRICTIONS = check(
        id = "bg-unused-app-restrictions",
        title = "Unused-app restrictions may remove permissions",
        kind = BackgroundCheckKind.UNUSED_APP_RESTRICTIONS,
        matcher = DeviceMatcher(sdkMin = 30),
        behaviour = "Reports PackageManager.isAutoRevokeWhitelisted()==false: permissions " +
            "(Nearby devices, camera, microphone) are removed and the app hibernates " +
            "after months unused. Links the app's settings.",
        sources = listOf(
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/topic/performance/app-hibernation",
                "App hibernation / unused app restrictions; IntentCompat.createManageUnusedAppRestrictionsIntent"),
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/content/pm/PackageManager#isAutoRevokeWhitelisted()",
                "true when the app is exempt from permission auto-revocation"),
        ),
        confidence = PolicyConfidence.MEDIUM,
        fallback = "No unused-app notice.",
    )

    /**
     * The behaviour text marks Battery Saver as information, not as a restriction on this app
     * alone. Like every check entry here, its evidence list holds the single default string from
     * check, since no caller passes an evidence argument.
     */
    val POWER_SAVE_MODE = check(
        id = "bg-power-save-mode",
        title = "Battery Saver is on",
        kind = BackgroundCheckKind.POWER_SAVE_MODE,
        matcher = DeviceMatcher(),
        behaviour = "Reports PowerManager.isPowerSaveMode() as information and links Battery " +
            "Saver settings.",
        sources = listOf(
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/os/PowerManager#isPowerSaveMode()",
                "Battery Saver restricts background work and may apply Doze-like limits"),
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/topic/performance/power/power-details",
                "Battery Saver"),
        ),
        confidence = PolicyConfidence.MEDIUM,
        fallback = "No Battery Saver notice.",
    )

    /** Foreground-service start refusals (Android 12+) are caught and reported instead
     *  of crashing the app. */
    val FGS_START_FALLBACK = DevicePolicyEntry(
        id = "bg-fgs-start-fallback",
        title = "Foreground service start failures are caught and reported",
        matcher = DeviceMatcher(sdkMin = 31),
        effects = listOf(ForegroundServiceStartFallback),
        behaviour = "Only Android's two refusals are handled: a background start " +
            "(ForegroundServiceStartNotAllowedException) or a while-in-use camera/" +
            "microphone type refusal (SecurityException '... foreground only permission')." +
            " A refused type falls back to connectedDevice; a refused fallback stops the " +
            "service. Every start logs BENCHMARK foreground_service with requested, " +
            "effective and refused types; any difference fails a benchmark session " +
            "(score_device_run) and shows the user a notice (e.g. camera and microphone " +
            "unavailable in the background; open the app). Manifest bugs " +
            "(Invalid/MissingForegroundServiceType, other SecurityException) still " +
            "propagate.",
        sources = listOf(
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/develop/background-work/services/fgs/restrictions-bg-start",
                "Android 12+: startForegroundService from the background throws ForegroundServiceStartNotAllowedException"),
            PolicySource(PolicySourceKind.PLATFORM_DOC,
                "https://developer.android.com/develop/background-work/services/fgs/service-types",
                "Android 14+: camera/microphone types need their runtime permission and a while-in-use start"),
            PolicySource(PolicySourceKind.API_REFERENCE,
                "https://developer.android.com/reference/android/app/Service#startForeground(int,%20android.app.Notification,%20int)",
                "startForeground throws SecurityException/ForegroundServiceStartNotAllowedException when the type is not allowed"),
        ),
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(
            "none: no FGS start failure in saved runs (all sessions start from the visible activity)",
        ),
        confidence = PolicyConfidence.MEDIUM,
        reviewed = REVIEWED,
        origin = "Background/OEM audit 2026-10-10: ActiveVideoSessionService.start/" +
            "startForeground were unguarded.",
        area = PolicyArea.BACKGROUND,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = "The exception propagates as before (app crash).",
        confidenceNote = "Risky paths: an incoming call or re-armed stream while the app is in the " +
            "background.",
    )

    /**
     * The matcher uses the same one-name manufacturer set as the vendor entry with the same key in
     * OEM_GUIDANCE. Both entries are given identical matchers, so a phone that matches one also
     * matches the other and gets this STAMINA check as well as that vendor's steps. Its only
     * source is assembled by hand from DKMA_BLOB rather than through oem, so it carries no
     * DOZE_DOC. Per its behaviour text, the Settings.Secure value is read only where the system
     * allows the read, and confidence is LOW.
     */
    val SONY_STAMINA = check(
        id = "bg-sony-stamina",
        title = "Sony STAMINA mode",
        kind = BackgroundCheckKind.SONY_STAMINA,
        matcher = DeviceMatcher(manufacturers = setOf("sony")),
        behaviour = "Reads Settings.Secure \"somc.stamina_mode\" where readable (older Xperia " +
            "builds) and reports it on.",
        sources = listOf(
            PolicySource(PolicySourceKind.VENDOR_DOC, "$DKMA_BLOB/sony.md",
                "Don't Kill My App (community-maintained): STAMINA mode detectable via " +
                    "Settings.Secure somc.stamina_mode on older builds"),
        ),
        confidence = PolicyConfidence.LOW,
        fallback = "No STAMINA notice.",
    )

    /** Per-vendor guidance from Don't Kill My App pages pinned to [DKMA_COMMIT];
     *  the award is the DKMA severity out of 5. */
    val OEM_GUIDANCE: List<DevicePolicyEntry> = listOf(
        oem("samsung", "Samsung", setOf("samsung"), "samsung", dkmaAward = 5,
            osCovered = "One UI / Android 11-14 (page covers Android 14, 13, 11, Pie/10, Oreo and older)",
            note = "Since Android 11 Samsung blocks wake locks in foreground services and " +
                "sleeps unused apps after about 3 days; settings can be reset by updates. " +
                "Field reports (bitchat issue 124: Galaxy S24 Ultra, S25, Tab S9, A13) show " +
                "phones still stopping a locked or idle app on recent One UI versions, and " +
                "turning off Adaptive battery fixed one of them even with the app set to " +
                "Unrestricted. A foreground service is therefore not assumed to be enough. " +
                "The page has no developer-side solution.",
            confidence = PolicyConfidence.MEDIUM,
            vendorIntents = listOf(SettingsIntentSpec(
                label = "Open Never auto sleeping apps (Samsung deep link)",
                action = "com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY",
                packageName = "com.samsung.android.lool",
                intExtras = mapOf("activity_type" to 2),
            )),
            sources = listOf(
                PolicySource(PolicySourceKind.VENDOR_DOC,
                    "https://www.samsung.com/ae/support/mobile-devices/how-to-manage-sleeping-apps-to-save-battery-life-on-your-galaxy-device",
                    "Samsung: Put unused apps to sleep, Sleeping apps, Never auto sleeping apps"),
                PolicySource(PolicySourceKind.VENDOR_DOC,
                    "https://developer.samsung.com/mobile/app-management.html",
                    "documents the deep link to the sleeping lists (activity_type 2 = never sleeping); its statement about One UI 6 foreground services is NOT relied on"),
                PolicySource(PolicySourceKind.VENDOR_DOC,
                    "https://github.com/permissionlesstech/bitchat-android/issues/124",
                    "community issue report (not the vendor): S24 Ultra/S25/Tab S9 stop when asleep or locked; disabling Adaptive battery fixed a Galaxy A13 that was already Unrestricted"),
            ),
            steps = listOf(
                "Settings > Apps > (your app) > Battery > set Unrestricted, or Battery optimization > All apps > (your app) > Don't optimize.",
                "Settings > Battery > Background usage limits: turn off Put unused apps to sleep and Auto-disable unused apps; remove the app from Sleeping/Deep sleeping apps.",
                "Add the app to Never auto sleeping apps (Battery > Background usage limits) so it is not put back to sleep after about 3 days.",
                "Turn off Adaptive battery (Battery > More battery settings): on a Galaxy A13 it kept sleeping apps set to Unrestricted. Lock the app in Recent apps (long-press its icon > Keep open).",
                "Re-check these settings after firmware updates; Samsung may re-add apps to the sleeping lists.",
            ),
        ),
        oem("xiaomi", "Xiaomi", setOf("xiaomi", "redmi", "poco"), "xiaomi", dkmaAward = 5,
            osCovered = "MIUI 10-14 (no HyperOS section on the page)",
            note = "MIUI has no documented APIs for autostart or background limits; " +
                "default settings break background work. " +
                "The page links an open-source MIUI-autostart library that can read " +
                "whether Autostart is enabled (tested on MIUI 10-14); " +
                "this app does not use it (hidden-API reflection). " +
                "HyperOS is not covered by the page text: its steps come from Xiaomi's " +
                "HyperOS developer documentation and are chosen by BackgroundOem when the " +
                "phone looks like HyperOS. " +
                "Community reports say some Xiaomi settings go back to default after a restart.",
            confidence = PolicyConfidence.MEDIUM,
            sources = listOf(
                PolicySource(PolicySourceKind.VENDOR_DOC,
                    "https://dev.mi.com/xiaomihyperos/documentation/detail?pId=1628",
                    "HyperOS: Settings > Battery > App smart power saving; 'No restrictions' lifts the restriction"),
                PolicySource(PolicySourceKind.VENDOR_DOC,
                    "https://dev.mi.com/xiaomihyperos/documentation/detail?pId=1624",
                    "HyperOS: apps cannot autostart by default; the user allows it per app"),
            ),
            steps = listOf(
                "Settings > Apps > Manage apps > (your app) > Autostart: enable it (MIUI 14: App permissions > Background autostart).",
                "Settings > Apps > (your app) > Battery saver (Security > Battery > App battery saver) > No restrictions.",
                "In recent apps drag the app card down or tap the padlock to lock it; or Security > Boost speed > Settings > Lock apps.",
                "If available, turn off Battery saver / Ultra battery saver and set Keep running after screen off for the app.",
            ),
        ),
        oem("huawei", "Huawei", setOf("huawei"), "huawei", dkmaAward = 5,
            osCovered = "EMUI 4-10 (no HarmonyOS section)",
            note = "EMUI 4 killed apps holding a wake lock over 60 minutes (HwPFWService) " +
                "unless the tag was on a hard-coded whitelist; EMUI 9+ PowerGenie kills " +
                "everything not whitelisted. Page shows a Huawei-on-Android-6 wake lock " +
                "tag workaround only.",
            confidence = PolicyConfidence.MEDIUM,
            killerPackages = listOf("com.huawei.powergenie", "com.huawei.android.hwaps"),
            steps = listOf(
                "Settings > Battery > App launch > (your app) > turn off Manage automatically and enable Auto-launch, Secondary launch and Run in background.",
                "Settings > Apps > Startup manager (or All > Startup manager) > allow the app.",
                "Settings > Battery > Battery optimization > All apps > (your app) > Don't allow (do not optimize).",
                "In System Manager, turn off Smart tune-up; on EMUI 6 and older set Protected apps and Keep running after screen off.",
                "If PowerGenie is present it kills non-whitelisted apps and can only be removed over ADB (see documented packages).",
            ),
        ),
        oem("oneplus", "OnePlus", setOf("oneplus"), "oneplus", dkmaAward = 5,
            osCovered = "OxygenOS (version not specified; OnePlus 6+ and older covered)",
            note = "OnePlus introduced one of the severest limits since the 5/6 and resets " +
                "battery-optimization exemptions after firmware updates or randomly unless " +
                "the app is locked in Recent apps. " +
                "The page has no developer-side solution. " +
                "From OxygenOS 12 the system shares ColorOS code; BackgroundOem then shows " +
                "ColorOS-style steps taken from the realme page (an inference, menu names " +
                "not confirmed).",
            confidence = PolicyConfidence.MEDIUM,
            sources = listOf(
                PolicySource(PolicySourceKind.VENDOR_DOC, "$DKMA_BLOB/realme.md",
                    "Don't Kill My App (community-maintained): realme UI (ColorOS lineage) App battery management steps used for OxygenOS/ColorOS 12+"),
            ),
            steps = listOf(
                "Settings > Battery > Battery optimization > All apps > (your app) > Don't optimize.",
                "Settings > Battery > Battery optimization > three dots > Advanced optimization: turn off Deep optimization and Sleep standby optimization.",
                "Open Recent apps, long-press the app card or tap its menu, and tap Lock so the setting is not reverted.",
                "Disable App Auto-Launch restrictions for the app and check the Recent-apps clear behaviour so swiping does not kill it.",
                "Re-check after firmware updates; OnePlus resets these settings.",
            ),
        ),
        oem("meizu", "Meizu", setOf("meizu"), "meizu", dkmaAward = 4,
            osCovered = "Flyme (version not specified)",
            note = "Considered on par with Huawei and Xiaomi in background limits; no " +
                "developer-side solution known.",
            confidence = PolicyConfidence.MEDIUM,
            steps = listOf(
                "Settings > Advanced settings > Battery manager > Power plan: Performance.",
                "Settings > Advanced settings > Battery manager > Protected apps: mark the app Protected.",
                "Settings > Apps > (your app) > Battery: enable Power-intensive prompt and Keep running after screen off.",
                "Security > Permissions > Background processes: allow the app to run in the background.",
            ),
        ),
        oem("asus", "Asus", setOf("asus"), "asus", dkmaAward = 4,
            osCovered = "ZenUI Power Master (version not specified)",
            note = "Pre-installed Power Master blocks app starts and kills background tasks " +
                "when the screen turns off by default. " +
                "No developer solution on the page.",
            confidence = PolicyConfidence.MEDIUM,
            steps = listOf(
                "Open Mobile Manager > PowerMaster > Settings (or Battery-saving options).",
                "Uncheck Clean up in suspend.",
                "Uncheck Auto-deny apps from auto starting.",
                "Confirm the app still runs after the screen turns off.",
            ),
        ),
        oem("oppo", "Oppo", setOf("oppo"), "oppo", dkmaAward = 4,
            osCovered = "ColorOS 6 / Oppo F1S",
            note = "Only the Oppo F1S (ColorOS 6) is documented: background and " +
                "accessibility services are killed every time the screen turns off. No " +
                "developer-side fix beyond a foreground notification. For ColorOS 12 and " +
                "newer BackgroundOem shows ColorOS-style steps taken from the realme page " +
                "(an inference, menu names not confirmed).",
            confidence = PolicyConfidence.MEDIUM,
            sources = listOf(
                PolicySource(PolicySourceKind.VENDOR_DOC, "$DKMA_BLOB/realme.md",
                    "Don't Kill My App (community-maintained): realme UI (ColorOS lineage) App battery management steps used for ColorOS 12+"),
            ),
            steps = listOf(
                "Pin/lock the app in the recent apps screen.",
                "In the Security app, enable the app in Startup manager and the Floating app list; on ColorOS 6 also App info > Allow Auto Start-up.",
                "App info > Battery usage > Run in background (or choose a Power Saver mode that allows background).",
                "Turn off battery optimizations and give the service a persistent foreground notification; all four steps are needed.",
            ),
            vendorIntents = listOf(SettingsIntentSpec(
                label = "Open the startup manager (DKMA, unverified)",
                packageName = "com.coloros.safecenter",
                className = "com.coloros.safecenter.permission.Permission",
            )),
        ),
        oem("vivo", "vivo and iQOO", setOf("vivo", "iqoo"), "vivo", dkmaAward = 3,
            osCovered = "Funtouch OS (Android 13 layout mentioned); no OriginOS section",
            note = "System restrictions on Vivo are not fully uncovered; apps started from " +
                "the background need the Autostart permission. " +
                "iQOO phones are made by vivo and normally report vivo as the " +
                "maker. " +
                "One report (react-native-ble-plx issue 1172, Android 15) says Bluetooth " +
                "search paused with the screen off until this setting was Unrestricted. " +
                "No developer-side solution known.",
            confidence = PolicyConfidence.LOW,
            sources = listOf(
                PolicySource(PolicySourceKind.VENDOR_DOC,
                    "https://github.com/dotintent/react-native-ble-plx/issues/1172",
                    "community issue report (not the vendor): vivo scan paused with the screen off; Background power consumption management > Unrestricted fixed it"),
            ),
            steps = listOf(
                "Settings > More settings > Applications > Autostart: turn the app on (Funtouch OS 2.6 and older: i Manager > App manager > Autostart manager).",
                "Settings > Battery > Background power consumption management (High background power consumption on older versions) > (your app) > Allow background usage > Unrestricted, not Optimised.",
                "App info > Battery > Battery optimization: set the app to Not optimized (or Unrestricted battery usage).",
                "In Recent apps lock the app (swipe it down or use its menu > Lock/Lockdown).",
            ),
        ),
        oem("realme", "realme", setOf("realme"), "realme", dkmaAward = 3,
            osCovered = "realme UI (version not specified)",
            note = "System restrictions on realme are not fully uncovered; App quick freeze " +
                "stops notifications and background running. " +
                "No developer-side solution known.",
            confidence = PolicyConfidence.LOW,
            steps = listOf(
                "Settings > Battery > Power saving settings > App battery management > (your app).",
                "Enable Allow auto-launch, Allow foreground activity and Allow background activity; do not use Optimize battery use.",
                "Settings > Apps > Special access > Display pop-up windows while running in background: allow for alarm-type apps.",
                "Avoid Super power saving, Smart Performance Mode and App quick freeze for this app.",
            ),
        ),
        oem("motorola", "Motorola", setOf("motorola"), "motorola", dkmaAward = 3,
            osCovered = "Motorola Android 10+ (version not specified)",
            note = "Battery care (com.motorola.batterycare) can keep killing apps even with " +
                "Improve battery while inactive disabled; the page only offers an adb " +
                "uninstall. No developer solution.",
            confidence = PolicyConfidence.LOW,
            killerPackages = listOf("com.motorola.batterycare"),
            steps = listOf(
                "Settings > Apps > (your app) > App battery usage > tap Allow background usage > set Unrestricted.",
                "Settings > Battery > turn off Adaptive battery, and turn off Improve battery while inactive.",
                "App info > Battery > Background restriction/limits: if it says Background activity restricted, tap Remove.",
                "Search settings for Managing background apps and enable the app.",
            ),
        ),
        oem("lenovo", "Lenovo", setOf("lenovo"), "lenovo", dkmaAward = 3,
            osCovered = "Lenovo P2 (version not specified)",
            note = "Only the Lenovo P2 is documented; the padlock is required for the app to " +
                "stay a foreground-priority process. No developer solution known.",
            confidence = PolicyConfidence.LOW,
            steps = listOf(
                "In the overview of running apps, tap the padlock icon at the top right of the app card to lock it.",
                "Do not swipe the app away; swiping kills its background process.",
                "Battery/power optimization in Settings > Apps > (your app) > Battery makes no difference.",
            ),
        ),
        oem("blackview", "Blackview", setOf("blackview"), "blackview", dkmaAward = 3,
            osCovered = "Android 10-12 Blackview ROMs",
            note = "Restrictions are not fully discovered; guide confirmed on BV6300Pro " +
                "(Android 10) and BV9200 (Android 12). No developer-side solution.",
            confidence = PolicyConfidence.LOW,
            steps = listOf(
                "Settings > Apps & notifications > (your app) > Advanced > Battery > Battery optimization > All apps > Don't optimize.",
                "Settings > Smart Assist > DuraSpeed: enable the app in the list, or disable DuraSpeed entirely.",
                "Basic Service app > App Manager > App auto start: enable the app; and disable Intelligent power saving in sleep mode.",
                "System Manager > App Management > Permission Manager > Auto Clean: add the app to the protected list; lock it in Recent apps.",
            ),
        ),
        oem("tecno", "Tecno", setOf("tecno", "tecno mobile limited"), "tecno", dkmaAward = 3,
            osCovered = "HiOS (version not specified)",
            note = "The aggressive battery setting freezes timers, services and foreground " +
                "services of the app until it is opened manually. " +
                "Sleep Mode Optimization turns airplane mode on at night (DKMA), which " +
                "would cut every Bluetooth link: a possible cause of unexplained overnight " +
                "link loss, not confirmed on a phone. No developer-side solution.",
            confidence = PolicyConfidence.LOW,
            steps = listOf(
                "Settings > Battery Lab > Battery Saving Settings > disable Power Saving Management For Apps.",
                "Phone Master > Toolbox > Auto-start management: enable the app and allow it to run in the background.",
                "Phone Master > Power Marathon: disable Power Boost; add the app to App Booster (max 4 apps).",
                "Lock the app in Recent apps; turn off Sleep Mode Optimization and Smart Scenes > Short Video Optimization.",
            ),
        ),
        oem("ulefone", "Ulefone and RugOne", setOf("ulefone"), "ulefone", dkmaAward = 4,
            osCovered = "Ulefone/RugOne Android (version not specified)",
            killerPackages = listOf("com.mediatek.duraspeed", "com.pri.screenoff.killer"),
            note = "MediaTek DuraSpeed and a hidden Screen Off Killer silently turn " +
                "themselves back on and reset Unrestricted to Optimized. " +
                "The page's removal route is Shizuku + Canta with --user 0.",
            confidence = PolicyConfidence.MEDIUM,
            steps = listOf(
                "Settings > Battery (or Battery Manager) > App launch / Manage apps automatically: turn off the master toggle, set the app to Manage manually.",
                "Enable Auto-launch, Secondary launch and Run in background for the app.",
                "Settings > Apps > (your app) > Battery > Unrestricted.",
                "Settings > DuraSpeed: turn it off; it may re-enable itself and Screen Off Killer may reset the exemptions.",
            ),
        ),
        oem("wiko", "Wiko", setOf("wiko"), "wiko", dkmaAward = 3,
            osCovered = "Wiko UI (version not specified)",
            note = "Wiko devices are problematic and the list may not be exhaustive; a " +
                "dialer code unchecks Lowram and Background-enable but resets after reboot. " +
                "No developer-side solution.",
            confidence = PolicyConfidence.LOW,
            steps = listOf(
                "Phone Assistant/Manager > Battery > turn Eco Mode OFF and disable Optimized mode (or whitelist the app).",
                "Battery > Apps optimization > (your app): App optimized off; Standby wakeup/sleep/network data set to No optimize.",
                "Battery > Auto launch management: enable App auto-launch and App secondary launch; disable Close apps after screen lock.",
                "Power saver > Advanced settings: add the app to the background process whitelist.",
            ),
        ),
        oem("sony", "Sony", setOf("sony"), "sony", dkmaAward = 2,
            osCovered = "Android 8-11+ Xperia (STAMINA mode)",
            note = "On newer Android STAMINA mode is the rebranded Battery Saver; Prefer " +
                "battery time cannot be detected but may show as missing notifications. " +
                "Older devices expose Settings.Secure \"somc.stamina_mode\" to detect " +
                "STAMINA.",
            confidence = PolicyConfidence.LOW,
            steps = listOf(
                "Settings > Battery > STAMINA mode: turn it off, or avoid the STAMINA level Prefer battery time.",
                "Settings > Apps & notifications > Advanced > Special app access > Power saving feature: set the app to Excepted.",
                "Settings > Battery > three dots > Battery optimisation > Apps > (your app) > Don't optimize.",
                "Check Intelligence Engine and Adaptive battery, which can also break background tasks.",
            ),
        ),
        oem("unihertz", "Unihertz", setOf("unihertz"), "unihertz", dkmaAward = 2,
            osCovered = "Unihertz Android (version not specified)",
            note = "A third-party background blocker on Atom L/XL and Jelly 2/Star " +
                "combines with default Android optimizations. No developer solution.",
            confidence = PolicyConfidence.LOW,
            steps = listOf(
                "Enable 'ignore optimizations' (battery optimization exemption) for the app first.",
                "Settings > Intelligent assistance > App blocker (or search settings for App blocker, e.g. Jelly Star).",
                "Open your app in the list, or disable App blocker completely.",
                "Uncheck Boot blocker, Start blocker, Background blocker and Background cleanup for the app.",
            ),
        ),
        oem("nokia", "Nokia (HMD Global)", setOf("nokia", "hmd global"), "nokia", dkmaAward = 0,
            osCovered = "Android 8-9 era (HMD says disabled Pie+)",
            killerPackages = listOf("com.evenwell.powersaving.g3", "com.evenwell.emm",
                "com.mediatek.duraspeed"),
            note = "Evenwell Power saver killed all processes after about 20 minutes with " +
                "the screen off, even whitelisted ones, and blocked foreground services " +
                "started from background. " +
                "Workaround is keeping the screen on or waking it every under 20 minutes.",
            confidence = PolicyConfidence.LOW,
            steps = listOf(
                "Settings > Apps > See all apps > menu > Show system > Power saver > Force stop (only on older Evenwell builds; it restarts later).",
                "Android Pie and newer: HMD says Evenwell power saving apps are disabled since 8/2019; use standard battery optimization exemptions.",
                "Mediatek models (Nokia 3.1, 5.1): DuraSpeed has no user setting and needs the adb/WRITE_SECURE_SETTINGS workaround; it does not survive reboot.",
            ),
        ),
        oem("stock-android", "AOSP", setOf("google"), "stock_android", dkmaAward = 0,
            osCovered = "Android 6-9+ stock/Pixel",
            note = "Doze (Android 6+) and the Android 9 Background restriction option can " +
                "break background work; sensor batching is limited by the 9 minute Doze " +
                "alarm limit, workaround is a partial wake lock or setAlarmClock(). The " +
                "page suggests asking users to exempt the app from battery optimization.",
            confidence = PolicyConfidence.LOW,
            steps = listOf(
                "Settings > Apps > (your app) > Battery (Advanced > Battery): choose Unrestricted or Not optimized.",
                "Check that Background restrictions / limits is not enabled for the app (Android 8+).",
                "If all else fails, Settings > Developer options can turn Doze off on old versions.",
            ),
        ),
        oem("htc", "HTC", setOf("htc"), "htc", dkmaAward = 0,
            osCovered = "HTC Sense, Android 6+",
            note = "No non-standard optimizations found on HTC; standard AOSP Doze applies " +
                "from Android 6.",
            confidence = PolicyConfidence.LOW,
            steps = listOf(
                "Settings > Power > Battery optimization.",
                "Tap Not optimized > All apps.",
                "Tap your app > Don't optimize > Done.",
            ),
        ),
    )

    /** All background entries: the checks, the OEM guidance and [BackgroundOem.entries]. */
    val entries: List<DevicePolicyEntry> = listOf(
        BATTERY_OPTIMIZATION,
        BACKGROUND_RESTRICTED,
        STANDBY_BUCKET,
        UNUSED_APP_RESTRICTIONS,
        POWER_SAVE_MODE,
        FGS_START_FALLBACK,
        SONY_STAMINA,
    ) + OEM_GUIDANCE + BackgroundOem.entries

    /** Generic Android background steps, not tied to one phone maker. */
    val GENERIC_STEPS = listOf(
        "Settings > Apps > (this app) > Battery: choose Unrestricted or Not optimized.",
        "Check that Background restriction is not enabled for the app (Android 9+).",
        "Look for a phone-maker battery saver, auto-start or app-freezer setting and allow this app there.",
    )

    /**
     * Wraps one BackgroundCheckKind into a DevicePolicyEntry for the six check entries declared
     * above. The effect list always holds exactly one BackgroundCheck(kind). sourceStatus is
     * always OFFICIAL, and origin, area, validation and reviewed are fixed. The evidence string is
     * wrapped into a one-element list. For example, the STANDBY_BUCKET call yields effects
     * [BackgroundCheck(STANDBY_BUCKET)], evidence holding only the default string, and the default
     * confidenceNote. Nothing here checks that id is unique or that kind agrees with id; the
     * callers keep both consistent by hand.
     */
    private fun check(
        id: String,
        title: String,
        kind: BackgroundCheckKind,
        matcher: DeviceMatcher,
        behaviour: String,
        sources: List<PolicySource>,
        confidence: PolicyConfidence,
        fallback: String,
        evidence: String = "none: diagnostics only; upstream-documented, not locally tested",
        confidenceNote: String = "Android's documented API reports the state; " +
            "its effect on calls and relaying is not measured on the six benchmark phones.",
    ) = DevicePolicyEntry(
        id = id,
        title = title,
        matcher = matcher,
        effects = listOf(BackgroundCheck(kind)),
        behaviour = behaviour,
        sources = sources,
        sourceStatus = PolicySourceStatus.OFFICIAL,
        evidence = listOf(evidence),
        confidence = confidence,
        reviewed = REVIEWED,
        origin = "Background/OEM audit 2026-10-10: the app never told the user why " +
            "it stopped in the background.",
        area = PolicyArea.BACKGROUND,
        validation = PolicyValidation.UPSTREAM_DOCUMENTED,
        fallback = fallback,
        confidenceNote = confidenceNote,
    )

    /**
     * Turns one vendor's data into a DevicePolicyEntry whose only effect is an
     * OemBackgroundGuidance. key, dkmaFile and vendor are separate parameters because they need
     * not agree. Key stock-android gives id bg-oem-stock-android, while dkmaFile stock_android
     * names the page file, and vendor is used only in display text. manufacturers goes only into
     * the DeviceMatcher. dkmaAward feeds both the severity text and severityScore without a range
     * check; the calls above use values from 0 to 5. The three optional lists default to empty.
     */
    private fun oem(
        key: String,
        vendor: String,
        manufacturers: Set<String>,
        dkmaFile: String,
        dkmaAward: Int,
        osCovered: String,
        steps: List<String>,
        note: String,
        confidence: PolicyConfidence,
        killerPackages: List<String> = emptyList(),
        vendorIntents: List<SettingsIntentSpec> = emptyList(),
        sources: List<PolicySource> = emptyList(),
    ): DevicePolicyEntry {
        // Sources are ordered as the vendor page, then DOZE_DOC, then the caller's extra sources.
        // An entry with its own sources therefore lists them from third place onward. The
        // behaviour text adds the killer-package clause only when the list is non-empty, and
        // prints the list with List.toString. For one package p, it reads " and reports installed
        // killer apps [p]". A dkmaAward of 4 gives "DKMA severity 4/5". sourceStatus is PARTIAL
        // here, against OFFICIAL in check. vendorIntents is passed on as the guidance's settings
        // field.
        return DevicePolicyEntry(
            id = "bg-oem-$key",
            title = "$vendor background restrictions (Don't Kill My App)",
            matcher = DeviceMatcher(manufacturers = manufacturers),
            behaviour = "Shows $vendor's settings steps (DKMA severity $dkmaAward/5) in the " +
                "background-reliability status" +
                (if (killerPackages.isNotEmpty()) " and reports installed killer apps $killerPackages" else "") +
                ". Guidance only; nothing is changed on the phone.",
            sources = listOf(
                PolicySource(PolicySourceKind.VENDOR_DOC, "$DKMA_BLOB/$dkmaFile.md",
                    "Don't Kill My App (community-maintained, not the vendor): $osCovered"),
                DOZE_DOC,
            ) + sources,
            sourceStatus = PolicySourceStatus.PARTIAL,
            evidence = listOf("none: guidance only; upstream-documented, not locally tested"),
            confidence = confidence,
            reviewed = REVIEWED,
            origin = "Background/OEM audit 2026-10-10 (Don't Kill My App per-vendor data).",
            effects = listOf(
                OemBackgroundGuidance(
                    vendorKey = key,
                    vendor = vendor,
                    steps = steps,
                    note = note,
                    osCovered = osCovered,
                    severityScore = dkmaAward,
                    killerPackages = killerPackages,
                    settings = vendorIntents,
                ),
            ),
            area = PolicyArea.BACKGROUND,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            fallback = "Generic Android guidance (battery optimisation and app settings).",
            confidenceNote = "DKMA reports from users; menu paths change between OS versions ($osCovered).",
        )
    }
}
