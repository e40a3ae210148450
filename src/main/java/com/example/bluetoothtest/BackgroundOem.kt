/*
 * Holds a fixed catalogue of background-restriction data: known task-killer packages with ranking
 * and family-lookup helpers, step variants gated by SDK level, maker sets, and eight
 * DevicePolicyEntry values gathered in entries. Callers pass in installed package names, the SDK
 * level and ROM properties, and nothing here queries the phone itself. installed filters and ranks
 * KILLERS, familyFromPackages walks that ranking, and variantFor picks a step variant from a
 * vendor key. Properties initialize top to bottom when the object is first touched, so step lists,
 * DOZE_DOC and maker sets sit above the values that read them. Inside the object,
 * PolicySource(kind, url, claim) resolves to the private helper at the end, which maps url to
 * reference and claim to note.
 */
package com.example.bluetoothtest

/**
 * Catalogue of phone-maker background restrictions: known task-killer packages, per-maker
 * settings steps and the related guidance entries. A phone maker's background rules sit on top
 * of Android's own (Doze, App Standby).
 */
object BackgroundOem {

    /** Don't Kill My App vendor pages, pinned to one commit. */
    private const val DKMA =
        "https://github.com/urbandroid-team/dont-kill-my-app/blob/" +
            "3616bc8b3b6b3910ac204e107ff0dfd6064f877c/_vendors"

    /** System property that marks a HyperOS build. */
    const val PROP_HYPEROS: String = "ro.mi.os.version.name"

    /** Date the entries were last reviewed. */
    private const val REVIEWED = "2026-10-14"

    /** Android's own maintained guidance for the battery restrictions that sit beneath these entries. */
    private val DOZE_DOC =
        PolicySource(
            kind = PolicySourceKind.PLATFORM_DOC,
            url = "https://developer.android.com/training/monitoring-device-state/doze-standby",
            claim = "Doze and App Standby; phone-maker managers sit on top of Android's own rules",
        )

    /**
     * Steps used only by the first KILLERS entry. This list, and the two step lists below it, must
     * stay above KILLERS, because KILLERS reads them while the object initializes top to bottom.
     */
    private val DURASPEED_STEPS =
        listOf(
            "Settings > Smart Assist > DuraSpeed (the name varies): allow this app in the list, " +
                "or turn DuraSpeed off.",
            "DuraSpeed may turn itself back on; look again after a restart.",
        )

    /**
     * Shared by three KILLERS entries: the second and third, which are verified and carry the same
     * familyKey, and the eighth, which is unverified. Editing this list changes the steps shown
     * for all three at once.
     */
    private val HUAWEI_STEPS =
        listOf(
            "Settings > Battery > App launch > (this app): turn off Manage automatically; allow " +
                "Auto-launch, Secondary launch and Run in background.",
            "Settings > Battery > Battery optimization > All apps > (this app) > Don't allow " +
                "(do not optimize).",
        )

    /**
     * Steps for the ninth KILLERS entry, a marker with blocksApps false. The other marker, the
     * tenth entry, has an empty step list instead, so a caller that shows steps gets nothing for
     * it.
     */
    private val TRANSSION_STEPS =
        listOf(
            "Phone Master > Toolbox > Auto-start management: allow this app to start and run in " +
                "the background.",
            "Settings > Battery Lab > Battery Saving Settings: turn off Power Saving Management " +
                "For Apps; lock the app in Recent apps.",
        )

    // === Killer packages ===

    /** Packages known to close or freeze background apps, plus markers that only point to a maker family. */
    val KILLERS: List<KillerPackage> =
        listOf(
            KillerPackage(
                packageName = "com.mediatek.duraspeed",
                label = "MediaTek DuraSpeed",
                blocksApps = true,
                verified = true,
                provenance = "named on the Don't Kill My App Ulefone, Nokia and Blackview pages",
                steps = DURASPEED_STEPS,
            ),
            KillerPackage(
                packageName = "com.huawei.powergenie",
                label = "Huawei PowerGenie",
                blocksApps = true,
                verified = true,
                provenance = "named on the Don't Kill My App Huawei page",
                steps = HUAWEI_STEPS,
                familyKey = "huawei",
            ),
            KillerPackage(
                packageName = "com.huawei.android.hwaps",
                label = "Huawei power manager (hwaps)",
                blocksApps = true,
                verified = true,
                provenance = "named on the Don't Kill My App Huawei page",
                steps = HUAWEI_STEPS,
                familyKey = "huawei",
            ),
            KillerPackage(
                packageName = "com.evenwell.powersaving.g3",
                label = "Evenwell power saver",
                blocksApps = true,
                verified = true,
                provenance = "named on the Don't Kill My App Nokia page",
                steps =
                    listOf(
                        "Settings > Apps > See all apps > Show system > Power saver: it can only " +
                            "be stopped, and it comes back; use the standard battery optimization " +
                            "exemption.",
                    ),
            ),
            KillerPackage(
                packageName = "com.evenwell.emm",
                label = "Evenwell power manager",
                blocksApps = true,
                verified = true,
                provenance = "named on the Don't Kill My App Nokia page",
                steps = listOf("Use the standard battery optimization exemption; this manager has no user setting."),
            ),
            KillerPackage(
                packageName = "com.pri.screenoff.killer",
                label = "Screen Off Killer",
                blocksApps = true,
                verified = true,
                provenance = "named on the Don't Kill My App Ulefone page",
                steps = listOf("Settings > Battery: turn off the screen-off cleaning, or allow this app in it."),
            ),
            KillerPackage(
                packageName = "com.motorola.batterycare",
                label = "Motorola Battery care",
                blocksApps = true,
                verified = true,
                provenance = "named on the Don't Kill My App Motorola page",
                steps =
                    listOf(
                        "Settings > Battery: turn off Adaptive battery and Improve battery while " +
                            "inactive; set this app to Unrestricted.",
                    ),
            ),
            KillerPackage(
                packageName = "com.hihonor.powergenie",
                label = "Honor power manager",
                blocksApps = true,
                // Unverified: no retrievable source confirms this package name.
                verified = false,
                provenance = "NAME FROM MEMORY: Honor derives from Huawei's PowerGenie; no retrievable " +
                    "source confirms this package",
                steps = HUAWEI_STEPS,
                familyKey = "honor",
            ),
            // Marker only: not known to block apps, it points to the Transsion family.
            KillerPackage(
                packageName = "com.transsion.phonemaster",
                label = "Transsion Phone Master",
                blocksApps = false,
                verified = true,
                provenance =
                    "published on Google Play by Transsion Holdings; its Auto-start management " +
                        "screen is named on the Don't Kill My App Tecno page",
                steps = TRANSSION_STEPS,
                familyKey = "infinix-itel",
            ),
            KillerPackage(
                packageName = "com.hihonor.bluetooth",
                label = "Honor system Bluetooth app",
                blocksApps = false,
                verified = true,
                provenance = "named in an AndroidAPS issue report as Honor's system Bluetooth package",
                steps = emptyList(),
                familyKey = "honor",
            ),
        )

    /** Package names of all killer entries, for the manifest's <queries>. */
    val QUERY_PACKAGES: List<String> = KILLERS.map { it.packageName }

    /** Packages still missing from the manifest's <queries>; currently none. */
    val PENDING_MANIFEST_QUERIES: Set<String> = emptySet()

    /**
     * Linear scan that returns the first entry whose packageName equals the argument by exact,
     * case-sensitive String equality, or null. The ten package names in KILLERS are all distinct,
     * so at most one entry can match and the order of KILLERS does not affect the result.
     */
    fun killerFor(packageName: String): KillerPackage? = KILLERS.firstOrNull { it.packageName == packageName }

    /** Installed killer packages: verified killers first, then unverified ones, then markers. */
    fun installed(installedPackages: Set<String>): List<KillerPackage> =
        KILLERS
            .filter { installedPackages.contains(it.packageName) }
            .sortedBy {
                // Ranks each entry that survives the filter. Installed packages not in KILLERS are
                // dropped first, so an empty set or a set of unrelated names gives an empty list.
                // sortedBy is a stable sort, so entries with equal rank keep their KILLERS order.
                // For example, the second and third entries both rank 0 and always come out second
                // before third.
                when {
                    // Rank 0: a package that blocks apps and is verified. This covers the first
                    // seven KILLERS entries, so callers reading the head of the list see the
                    // strongest evidence first.
                    it.blocksApps && it.verified -> 0
                    // Rank 1: blocks apps but verified is false, which is only the eighth entry.
                    // Every other case gets rank 2: the ninth and tenth entries, the two markers
                    // with blocksApps false. Their verified flag does not lift them above rank 2.
                    it.blocksApps -> 1
                    else -> 2
                }
            }

    /** Maker family named by the first installed killer package that has one. */
    fun familyFromPackages(installedPackages: Set<String>): String? {
        // Walks the ranked list from installed, not raw KILLERS order, so a family named by a
        // verified killer wins over one named by a marker. Example: with the second entry (rank 0,
        // has a familyKey) and the ninth (marker, rank 2, also has one) both installed, the second
        // comes first and its key is returned.
        for (killer in installed(installedPackages)) {
            // Read once into a local so the null check below narrows it to String for the return.
            val familyKey = killer.familyKey
            // Entries without a family are skipped rather than ending the search: the first,
            // fourth, fifth, sixth and seventh entries lack one. Example: with the first and
            // eighth entries installed, the first sorts ahead at rank 0 and is skipped, and the
            // eighth (rank 1) supplies the key.
            if (familyKey != null) {
                // Returns at the first non-null key. Later entries are never examined, even if
                // they name a different family.
                return familyKey
            }
        }
        // Null when no installed package is in KILLERS, or when every installed match lacks a
        // familyKey. Example: only the first KILLERS entry is installed.
        return null
    }

    // === Version variants ===

    /** Xiaomi steps for HyperOS. */
    private val HYPEROS: OemGuidanceVariant =
        OemGuidanceVariant(
            label = "HyperOS",
            osCovered =
                "HyperOS (Android 14 and newer, some Android 13 builds); written from Xiaomi's HyperOS developer pages",
            steps =
                listOf(
                    "Settings > Apps > Manage apps > (your app) > Autostart: turn it on (it is off by default).",
                    "Settings > Battery > App smart power saving (or the app's Battery saver) > " +
                        "(your app) > No restrictions.",
                    "Open Recent apps and lock this app's card (swipe it down or press and hold, " +
                        "then tap the padlock); swiping it away usually stops it.",
                    "If incoming calls do not appear on a locked or busy phone, allow Display " +
                        "pop-up windows while running in the background in the app's permissions; " +
                        "Redmi phones may also need Display over other apps.",
                    "Xiaomi may switch these back after a restart or an update; check them again.",
                ),
        )

    /** ColorOS 12+ / OxygenOS 12+ steps; the menu names are not confirmed. */
    private val COLOROS_NEW: OemGuidanceVariant =
        OemGuidanceVariant(
            label = "ColorOS 12+ / OxygenOS 12+",
            osCovered =
                "ColorOS 12 and newer, OxygenOS 12 and newer (Don't Kill My App covers ColorOS 6 " +
                    "and old OnePlus only; menu names below are not confirmed)",
            steps =
                listOf(
                    "Settings > Battery > (your app), or Settings > Apps > App management > " +
                        "(your app) > Battery usage: allow Background activity.",
                    "On the same screen allow Auto-launch (also called Allow auto-launch or Startup manager).",
                    "Settings > Battery > More battery settings: do not optimise this app; turn off " +
                        "Sleep standby optimization and Deep optimization if present.",
                    "Lock the app in Recent apps (press its card, then Lock); swiping a card " +
                        "usually stops it.",
                    "Re-check after system updates; these makers are reported to reset the settings.",
                ),
        )

    /** HyperOS is assumed when its property is set or the phone runs Android 14 or newer. */
    fun looksLikeHyperOs(sdk: Int, romProperties: Map<String, String>): Boolean =
        romProperties.containsKey(PROP_HYPEROS) || sdk >= 34

    /**
     * Chooses a variant by exact vendorKey match. Any other key gets null, including the sub-brand
     * strings in POPUP_PERMISSION_MAKERS. The first branch delegates to looksLikeHyperOs: sdk 33
     * with no PROP_HYPEROS key gives null, while sdk 34, or sdk 33 with that key present, gives
     * HYPEROS. The second branch checks only sdk and never reads romProperties: 30 gives null and
     * 31 (Android 12) gives COLOROS_NEW.
     */
    fun variantFor(vendorKey: String, sdk: Int, romProperties: Map<String, String>): OemGuidanceVariant? =
        when (vendorKey) {
            "xiaomi" -> if (looksLikeHyperOs(sdk, romProperties)) HYPEROS else null
            "oppo", "oneplus" -> if (sdk >= 31) COLOROS_NEW else null
            else -> null
        }

    // === Incoming-call pop-up permission ===

    /** Makers whose phones may need a background pop-up permission for the incoming-call screen. */
    val POPUP_PERMISSION_MAKERS: Set<String> =
        setOf("xiaomi", "redmi", "poco", "vivo", "iqoo", "oppo", "realme", "oneplus")

    /** Maker strings whose phones may reset background settings after a restart. */
    val RESETS_AFTER_RESTART_MAKERS: Set<String> = setOf("xiaomi", "redmi", "poco")

    // === Per-maker entries ===

    /** Entry with one maker's settings steps, matched by manufacturer string. */
    private fun oemEntry(
        key: String,
        vendor: String,
        manufacturers: Set<String>,
        steps: List<String>,
        note: String,
        severity: Int,
        osCovered: String,
        sources: List<PolicySource>,
        confidenceNote: String,
    ): DevicePolicyEntry =
        DevicePolicyEntry(
            id = "bg-oem-$key",
            title = "$vendor background restrictions",
            matcher = DeviceMatcher(manufacturers = manufacturers),
            effects =
                listOf(
                    OemBackgroundGuidance(key, vendor, steps, note, osCovered, severity, emptyList(), emptyList()),
                ),
            behaviour =
                "Shows $vendor's settings steps in the background-reliability status. Guidance " +
                    "only; nothing is changed on the phone. Not on Don't Kill My App: the steps " +
                    "come from the sources below and are written as 'usually'.",
            sources = sources,
            sourceStatus = PolicySourceStatus.PARTIAL,
            evidence = listOf("none: guidance only; upstream-documented, not locally tested"),
            confidence = PolicyConfidence.LOW,
            reviewed = REVIEWED,
            origin = "Backlog B-11 (oem-bt.md B6, codec-background.md B8): these makers had only the generic text.",
            confidenceNote = confidenceNote,
            area = PolicyArea.BACKGROUND,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            fallback = "Generic Android guidance (battery optimisation and app settings).",
        )

    /**
     * Built through oemEntry, so its id is bg-oem- followed by the key, and its only effect is one
     * OemBackgroundGuidance with empty trailing lists. Its key equals the familyKey carried by the
     * eighth and tenth KILLERS entries. Its sources end with the shared DOZE_DOC instance, which
     * must already be initialized above.
     */
    val HONOR: DevicePolicyEntry =
        oemEntry(
            key = "honor",
            vendor = "Honor",
            manufacturers = setOf("honor"),
            steps =
                listOf(
                    "Settings > Launch (or Phone Manager > App launch) > (your app): turn off Manage " +
                        "automatically, then allow Auto-launch, Secondary launch and Run in background.",
                    "Settings > Battery optimization > All apps > (your app) > Don't allow (do not optimise).",
                    "Settings > Battery: turn off Power saving mode and Ultra power saving mode.",
                    "Open Recent apps and lock this app's card (swipe it down or press and hold, " +
                        "then tap the padlock).",
                ),
            note =
                "Honor phones run MagicOS (Honor left Huawei in 2020) and have no Don't Kill My " +
                    "App page. Honor's own support page names battery optimisation, Android's sleep " +
                    "mechanism and third-party management apps as reasons for closed background apps " +
                    "and says it is still working on it. One AndroidAPS report (Honor, Android 16 / " +
                    "MagicOS 10) could not restore Bluetooth by whitelisting the system Bluetooth " +
                    "app, so the effect on Bluetooth is unproven.",
            severity = 3,
            osCovered = "MagicOS (version not specified)",
            confidenceNote =
                "One vendor support page plus one third-party guide; menu paths change between " +
                    "MagicOS versions; Bluetooth effect unmeasured.",
            sources =
                listOf(
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "https://www.honor.com/global/support/content/en-us00428704/",
                        claim = "Honor: apps closed in the background; Launch > Run in background, " +
                            "battery optimization, power saving",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "https://docs.sportstracklive.com/android-battery-saving/honor",
                        claim =
                            "third-party guide (not the vendor): App launch settings, Battery " +
                                "optimisation > Don't allow, lock in Recents",
                    ),
                    DOZE_DOC,
                ),
        )

    /**
     * Shared-ownership brands: Don't Kill My App covers Tecno only, so Infinix/itel carry the Tecno
     * steps as an inference.
     */
    val INFINIX_ITEL: DevicePolicyEntry =
        oemEntry(
            key = "infinix-itel",
            vendor = "Infinix and itel",
            manufacturers = setOf("infinix", "infinix mobility limited", "itel", "itel mobile limited", "transsion holdings"),
            steps =
                listOf(
                    "Settings > Battery Lab > Battery Saving Settings > turn off Power Saving " +
                        "Management For Apps.",
                    "Phone Master > Toolbox > Auto-start management: enable the app and allow it to " +
                        "run in the background.",
                    "Phone Master > Power Marathon: turn off Power Boost; add the app to App Booster " +
                        "(at most 4 apps).",
                    "Lock the app in Recent apps; turn off Sleep Mode Optimization and Smart Scenes " +
                        "> Short Video Optimization.",
                ),
            note =
                "Infinix and itel are Transsion brands like Tecno; Don't Kill My App covers Tecno " +
                    "only, so these steps are the Tecno ones, assumed to carry over (inference). " +
                    "Sleep Mode Optimization turns airplane mode on at night, which would cut every " +
                    "Bluetooth link: a possible cause of unexplained overnight link loss, not " +
                    "confirmed on a phone.",
            severity = 3,
            osCovered = "XOS / itel OS (Transsion, version not specified); Tecno HiOS page",
            confidenceNote =
                "The Infinix/itel part is an inference from shared ownership; menu names are the " +
                    "Tecno page's and unconfirmed on these brands.",
            sources =
                listOf(
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url =
                            "$DKMA/tecno.md",
                        claim =
                            "Don't Kill My App (community-maintained, Tecno only): Phone Master " +
                                "auto-start, Power Marathon, Sleep Mode Optimization airplane mode",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "https://en.wikipedia.org/wiki/Infinix_Mobile",
                        claim =
                            "Infinix and itel are brands of Transsion Holdings, the owner of Tecno " +
                                "(basis for sharing the Tecno steps)",
                    ),
                    DOZE_DOC,
                ),
        )

    /** Entry that shows one reliability-guidance topic. */
    private fun guidance(
        id: String,
        title: String,
        topic: GuidanceTopic,
        matcher: DeviceMatcher = DeviceMatcher(),
        behaviour: String,
        sources: List<PolicySource>,
        sourceStatus: PolicySourceStatus = PolicySourceStatus.PARTIAL,
        confidence: PolicyConfidence,
        confidenceNote: String,
        origin: String,
        fallback: String,
    ): DevicePolicyEntry =
        DevicePolicyEntry(
            id = id,
            title = title,
            matcher = matcher,
            effects = listOf(ReliabilityGuidance(topic)),
            behaviour = behaviour,
            sources = sources,
            sourceStatus = sourceStatus,
            evidence = listOf("none: guidance only; upstream-documented, not locally tested"),
            confidence = confidence,
            reviewed = REVIEWED,
            origin = origin,
            confidenceNote = confidenceNote,
            area = PolicyArea.BACKGROUND,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            fallback = fallback,
        )

    // === The system Bluetooth app is battery-restricted too ===

    /** Tells the user the system Bluetooth app may need Unrestricted too and opens its settings page. */
    val SYSTEM_BLUETOOTH_APP: DevicePolicyEntry =
        run {
            // Stored as the entry's behaviour text. The run block keeps this text and the source
            // list local to building this one entry, so neither becomes a member of the object.
            val behaviour =
                "Tells the user that the system 'Bluetooth' app (and 'Legacy Bluetooth' where " +
                    "listed) may need Unrestricted too, with the exact path, and opens that app's " +
                    "settings page. Information at first, advisory while an always-on role is on, " +
                    "after a phone update, or after a restart on Xiaomi. The app cannot read or " +
                    "change that setting."
            // Three sources, with the shared DOZE_DOC instance last rather than a new value. The
            // other two calls go through the private PolicySource helper, so url lands in
            // reference and claim in note.
            val sources =
                listOf(
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "https://androidaps.readthedocs.io/en/latest/SettingUpAaps/SetupWizard.html",
                        claim = "AndroidAPS setup: newer Android applies battery optimisation to the " +
                            "system Bluetooth app too; set Bluetooth and Legacy Bluetooth to " +
                            "Unrestricted (community project, not Google)",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "https://community-docs.example/xDrip/docs/BluetoothBatteryOpt.html",
                        claim = "xDrip+ guidance: Bluetooth system app battery optimisation; Xiaomi " +
                            "may re-enable it after every restart (community project)",
                    ),
                    DOZE_DOC,
                )
            // guidance supplies the default DeviceMatcher() and PARTIAL source status, plus the
            // fixed evidence, reviewed value, area and validation that every guidance entry gets.
            // Only the id, title, topic, text, sources, confidence and notes differ here. No
            // matcher is passed, so no device filter is set for this entry.
            guidance(
                id = "bg-system-bluetooth-app",
                title = "The system Bluetooth app has its own battery setting",
                topic = GuidanceTopic.SYSTEM_BLUETOOTH_APP,
                behaviour = behaviour,
                sources = sources,
                confidence = PolicyConfidence.MEDIUM,
                confidenceNote =
                    "Repeated by two large community projects with success reports and also failures; " +
                        "no AOSP source; Honor attempt did not help.",
                origin = "Backlog B-13 (app-trackers AT-04, oem-bt S2-10).",
                fallback = "No system Bluetooth app notice.",
            )
        }

    /**
     * A guidance entry with the default matcher and PARTIAL status. This object holds only the
     * description of the update tracking: it reads no fingerprint, patch or boot count and stores
     * nothing itself.
     */
    val PHONE_UPDATED: DevicePolicyEntry =
        run {
            // The text names three stored values and a one-week window. Nothing in this object
            // enforces either, so this text is the only place here that mentions them.
            val behaviour =
                "Remembers Build.FINGERPRINT, the security patch and the boot count at each app " +
                    "start; for a week after they change it says 'your phone updated, battery " +
                    "settings may have reset', and on Xiaomi after a restart that its settings may " +
                    "have reset. Stores three short values locally."
            // Three sources, none of them DOZE_DOC. The last two references are built from the
            // DKMA base, so they follow that pinned commit, and changing DKMA changes them
            // together.
            val sources =
                listOf(
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "https://community-docs.example/xDrip/docs/FAQ/AndroidUpdate.html",
                        claim = "xDrip+ FAQ: after an Android update some settings are set back to " +
                            "their defaults (community project)",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "$DKMA/samsung.md",
                        claim = "Don't Kill My App (community-maintained): Samsung may re-add apps to " +
                            "the sleeping lists after an update",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "$DKMA/oneplus.md",
                        claim = "Don't Kill My App (community-maintained): OnePlus resets battery " +
                            "optimisation after firmware updates",
                    ),
                )
            // MEDIUM confidence with guidance's default PARTIAL status. The confidence note says
            // the banner only suggests a re-check, and the entry carries no logic that could claim
            // more.
            guidance(
                id = "bg-phone-updated",
                title = "The phone was updated or restarted since the app last ran",
                topic = GuidanceTopic.PHONE_UPDATED,
                behaviour = behaviour,
                sources = sources,
                confidence = PolicyConfidence.MEDIUM,
                confidenceNote =
                    "The reset is reported by several makers' users, not measured here; the banner " +
                        "only suggests a re-check, it never claims a reset happened.",
                origin = "Backlog B-13 (app-trackers AT-03/AT-04).",
                fallback = "No update notice.",
            )
        }

    // === Incoming-call popup permission ===

    val INCOMING_CALL_POPUP: DevicePolicyEntry =
        run {
            // The makers listed in this text should stay in step with POPUP_PERMISSION_MAKERS,
            // which the matcher below uses. That set also holds sub-brand strings, so the text and
            // the set are not one-to-one.
            val behaviour =
                "On Xiaomi, vivo/iQOO, OPPO, realme and OnePlus phones, tells the user that the " +
                    "incoming-call screen can be blocked while the app is in the background unless " +
                    "'Display pop-up windows while running in the background' is allowed, and opens " +
                    "the app's settings page. Text only; the hidden AppOps check is Experimental and " +
                    "off (test_miui_appops_probe)."
            // Three sources, all of kind VENDOR_DOC. DOZE_DOC is not added here, unlike the
            // earlier manufacturer-specific entries.
            val sources =
                listOf(
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "https://dev.mi.com/xiaomihyperos/documentation/detail?pId=1625",
                        claim = "Xiaomi HyperOS: starting a page from the background is denied by default",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "https://trtc.io/document/51022",
                        claim = "Tencent TUICallKit FAQ: Xiaomi needs 'Background pop-ups', Redmi " +
                            "also 'Display over other applications', vivo needs 'Background pop-ups' " +
                            "(SDK vendor, not the phone maker)",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "https://help.airdroid.com/hc/en-us/articles/38026717416859",
                        claim = "AirDroid: OPPO background pop-up note (third-party)",
                    ),
                )
            // One of only two guidance entries that pass a matcher, and the only one filtered by
            // manufacturer. POPUP_PERMISSION_MAKERS is declared earlier in the object, so it is
            // already set when this run block executes. Moving that set below this property would
            // make the lambda read it before initialization.
            guidance(
                id = "bg-incoming-call-popup",
                title = "Incoming-call screen may need a background pop-up permission",
                topic = GuidanceTopic.INCOMING_CALL_POPUP,
                matcher = DeviceMatcher(manufacturers = POPUP_PERMISSION_MAKERS),
                behaviour = behaviour,
                sources = sources,
                confidence = PolicyConfidence.LOW,
                confidenceNote =
                    "One phone-maker page (Xiaomi) and SDK/third-party pages for the rest; permission " +
                        "names differ by version.",
                origin = "Backlog B-14 (codec-background B17).",
                fallback = "No pop-up permission text.",
            )
        }

    // === Kill-switch package scan ===

    val KILLER_PACKAGE_SCAN: DevicePolicyEntry =
        run {
            // The text splits results into ACTION_NEEDED for a verified task killer and advisory
            // for the rest. This matches the ranking in installed, where verified blockers take
            // rank 0 and the unverified entry and the markers rank after them.
            val behaviour =
                "Looks for installed packages known to close or freeze background apps (MediaTek " +
                    "DuraSpeed, Huawei PowerGenie, Motorola Battery care, Evenwell power savers, " +
                    "Screen Off Killer, and the Transsion Phone Master / Honor markers) whatever the " +
                    "manufacturer string says. A verified task killer makes its issue ACTION_NEEDED; " +
                    "an unverified package name or a marker only gives an advisory. Needs <queries> " +
                    "entries in the manifest."
            // The last source is the platform's package-visibility page. QUERY_PACKAGES maps every
            // KILLERS package name for the manifest's queries, so a package added to KILLERS must
            // also reach the manifest before the scan can see it on Android 11 and newer.
            val sources =
                listOf(
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "$DKMA/ulefone.md",
                        claim = "Don't Kill My App: MediaTek DuraSpeed and Screen Off Killer reset the exemptions",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "$DKMA/huawei.md",
                        claim = "Don't Kill My App: PowerGenie kills apps that are not on its list",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.PLATFORM_DOC,
                        url = "https://developer.android.com/training/package-visibility",
                        claim = "Android 11+ hides other packages unless declared in <queries>",
                    ),
                )
            // Default matcher, so the entry is not tied to any manufacturer string. This fits the
            // text's scan "whatever the manufacturer string says".
            guidance(
                id = "bg-killer-package-scan",
                title = "Task-killer apps installed on this phone",
                topic = GuidanceTopic.KILLER_PACKAGE_SCAN,
                behaviour = behaviour,
                sources = sources,
                confidence = PolicyConfidence.MEDIUM,
                confidenceNote =
                    "Package names come from community pages; presence is certain, the effect on this " +
                        "app is not measured. Honor's PowerGenie name is unverified.",
                origin =
                    "Backlog B-11 (oem-bt B7, cpu-power section 9): the scan ran only for Ulefone and Nokia entries.",
                fallback = "Only the manufacturer's own entry reports its killer apps.",
            )
        }

    // === Why the process last ended (Android 11+) ===

    val PROCESS_EXIT: DevicePolicyEntry =
        run {
            // The text describes reading ApplicationExitInfo at app start. This object does not
            // call that API; it only carries the text and the references.
            val behaviour =
                "Shows the newest ApplicationExitInfo record (read at app start by ProcessExitReport) " +
                    "in plain words when it was the phone, not the user or the app: memory, a " +
                    "battery freeze, or the maker's own killer. Android 11+; read-only."
            // Both sources are API_REFERENCE pages built with the private helper. This is the one
            // guidance entry whose sources are all platform references, which matches the OFFICIAL
            // status set below.
            val sources =
                listOf(
                    PolicySource(
                        kind = PolicySourceKind.API_REFERENCE,
                        url =
                            "https://developer.android.com/reference/android/app/ActivityManager" +
                                "#getHistoricalProcessExitReasons(java.lang.String,%20int,%20int)",
                        claim = "per-app history of why processes ended",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.API_REFERENCE,
                        url = "https://developer.android.com/reference/android/app/ApplicationExitInfo",
                        claim = "exit reasons: LOW_MEMORY, FREEZER, USER_REQUESTED, OTHER (with a description)",
                    ),
                )
            // sdkMin = 30 limits the entry to API 30 (Android 11) and newer, where
            // ActivityManager.getHistoricalProcessExitReasons exists. OFFICIAL replaces guidance's
            // PARTIAL default only in this entry.
            guidance(
                id = "bg-process-exit",
                title = "Why Android last stopped the app",
                topic = GuidanceTopic.PROCESS_EXIT,
                matcher = DeviceMatcher(sdkMin = 30),
                behaviour = behaviour,
                sources = sources,
                sourceStatus = PolicySourceStatus.OFFICIAL,
                confidence = PolicyConfidence.MEDIUM,
                confidenceNote =
                    "The API is documented; what a phone maker puts in REASON_OTHER varies and is " +
                        "shown as reported.",
                origin = "Backlog B-03/B-11 (cpu-power CP-24): the banner had no measured kill reason.",
                fallback = "No kill-reason line.",
            )
        }

    // === Bluetooth search paused by the maker's power manager ===

    val SCAN_PAUSED_BY_MAKER: DevicePolicyEntry =
        run {
            // The text says the entry appears only after a stale-scan finding. That condition is
            // not checked by this object or by the default matcher this entry gets.
            val behaviour =
                "Shown only after the scan watchdog (ScanHealth) found a stale scan with the screen " +
                    "off or the phone idle on a maker whose power manager is documented to pause " +
                    "background Bluetooth search, and no result has arrived since. Points to the " +
                    "maker's steps. No restart is made here."
            // Three community sources. The last two are built on the DKMA base, like those in
            // PHONE_UPDATED and KILLER_PACKAGE_SCAN.
            val sources =
                listOf(
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "https://github.com/dotintent/react-native-ble-plx/issues/1172",
                        claim = "community issue report (not the vendor): vivo/Xiaomi/OPPO scan paused " +
                            "with the screen off; Background power consumption > Unrestricted fixed vivo",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "$DKMA/vivo.md",
                        claim = "Don't Kill My App (community-maintained): vivo background restrictions",
                    ),
                    PolicySource(
                        kind = PolicySourceKind.VENDOR_DOC,
                        url = "$DKMA/xiaomi.md",
                        claim = "Don't Kill My App (community-maintained): Xiaomi background restrictions",
                    ),
                )
            // LOW confidence, the same as INCOMING_CALL_POPUP. The fallback names the scan_stale
            // log line as what remains when this entry is not shown.
            guidance(
                id = "bg-scan-paused-by-maker",
                title = "The phone maker may be pausing Bluetooth search",
                topic = GuidanceTopic.SCAN_PAUSED_BY_MAKER,
                behaviour = behaviour,
                sources = sources,
                confidence = PolicyConfidence.LOW,
                confidenceNote =
                    "One issue report plus community pages; the watchdog names a suspect, it does " +
                        "not prove the cause.",
                origin = "Backlog B-15 (oem-bt A2/A3/S2-04, S-04 cause code).",
                fallback = "No scan-pause notice (the scan_stale log line still names the suspect).",
            )
        }

    /**
     * All eight DevicePolicyEntry values of this object, in declaration order. It must stay below
     * them, because object properties initialize top to bottom and a forward reference would put
     * null into the list. KILLERS, the variants and the maker sets are not in this list and are
     * reached through their own members.
     */
    val entries: List<DevicePolicyEntry> =
        listOf(
            HONOR,
            INFINIX_ITEL,
            SYSTEM_BLUETOOTH_APP,
            PHONE_UPDATED,
            INCOMING_CALL_POPUP,
            KILLER_PACKAGE_SCAN,
            PROCESS_EXIT,
            SCAN_PAUSED_BY_MAKER,
        )

    /** This file's words for the fields of [PolicySource]: url is the reference, claim the note. */
    private fun PolicySource(kind: PolicySourceKind, url: String, claim: String) =
        com.example.bluetoothtest.PolicySource(kind = kind, reference = url, note = claim)
}
