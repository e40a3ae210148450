package com.example.bluetoothtest

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import androidx.camera.viewfinder.view.ViewfinderView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.util.Locale

const val PRIVATE_CALL_PEER_STALE_MS = 12_000L

/**
 * Two lowercase hex digits per byte; a negative byte prints unsigned, so -1 gives ff.
 */
fun ByteArray.toHexKey(): String = joinToString("") { "%02x".format(it) }

fun classicTargetMatches(
    deviceName: String?,
    deviceAddress: String,
    requestedTarget: String,
): Boolean = deviceName?.trim().equals(requestedTarget.trim(), ignoreCase = true) ||
    deviceAddress.equals(requestedTarget, ignoreCase = true)

/** Maps a requested transport name to an explicit transport, or null. */
fun debugTransportOverride(requested: String?): BluetoothTransportOption? = when (requested) {
    "ble" -> BluetoothTransportOption.BLE_L2CAP
    "gatt" -> BluetoothTransportOption.BLE_GATT
    "classic" -> BluetoothTransportOption.CLASSIC_RFCOMM
    else -> null
}

fun shouldRevealPrivateCallRemotePreview(
    isCallScreen: Boolean,
    remoteVideoStarted: Boolean,
): Boolean = isCallScreen && remoteVideoStarted

fun continuityFirstSurfaceSuffix(snapshot: RenderedFrameContinuitySnapshot): String {
    val startupMs = snapshot.startupMs ?: return ""
    val firstFrameAgoMs = snapshot.firstFrameAgoMs ?: return ""
    if (snapshot.renderedFrames <= 0L) return ""
    // Locale.US keeps the decimal point a dot on every device locale.
    return " | first surface %.1f ms after start, %.1f ms ago".format(
        Locale.US,
        startupMs,
        firstFrameAgoMs,
    )
}

/**
 * Inclusive: a peer last seen exactly 12 000 ms ago is still fresh.
 */
fun privateCallPeerIsFresh(lastSeenMs: Long, nowMs: Long): Boolean =
    nowMs - lastSeenMs <= PRIVATE_CALL_PEER_STALE_MS

fun privateCallPeerWasRefreshed(
    observedAtMs: Long,
    selectedAtMs: Long,
): Boolean = observedAtMs >= selectedAtMs

fun isColdStartShutdown(
    debug: Boolean,
    restoring: Boolean,
    control: String?,
): Boolean = debug && !restoring && control == "shutdown"

fun streamRouteSuppressionDeadline(existingDeadlineMs: Long?, requestedDeadlineMs: Long): Long =
    maxOf(existingDeadlineMs ?: 0L, requestedDeadlineMs)

private val UNEXPECTED_LOSS_RETRY_DELAYS_MS = longArrayOf(0L, 1_000L, 2_000L, 4_000L, 8_000L)

/**
 * Failure 1 retries at once, then 1, 2, 4, 8 s; counts of 0 or less give 0 ms, and 6 or more stay
 * at 8 s.
 */
fun unexpectedLossRetryDelayMs(consecutiveFailures: Int): Long =
    UNEXPECTED_LOSS_RETRY_DELAYS_MS[
        (consecutiveFailures - 1).coerceIn(0, UNEXPECTED_LOSS_RETRY_DELAYS_MS.lastIndex)
    ]

/**
 * Keeps an existing parent. Otherwise the failed parent is copied only if it was active, so the
 * caller's array is not shared.
 */
fun recoveryParentAfterRouteFailure(
    existing: ByteArray?,
    wasActive: Boolean,
    failedParent: ByteArray,
): ByteArray? = existing ?: failedParent.copyOf().takeIf { wasActive }

private const val STREAM_CAPACITY_GENERATION_WINDOW = 64

/** Generations wrap at 7 bits; a forward step of 1..63 counts as an advance. */
fun streamCapacityGenerationAdvanced(previous: Int, current: Int): Boolean {
    // Difference mod 128: previous 126, current 2 gives 4, an advance; 0 or 64..127 is not.
    val delta = (current - previous) and 0x7f
    return delta in 1 until STREAM_CAPACITY_GENERATION_WINDOW
}

fun streamCapacityWithdrawalNotice(routeCost: Int?): String = when {
    routeCost == null ->
        "The parent stopped forwarding. Finding another route..."
    // Any non-zero cost, negative included, gets the relay message.
    routeCost != 0 ->
        "The relay connection became unstable. Finding another route..."
    else ->
        "No free connection slot on this source. Finding another route..."
}

/**
 * The single main screen and launcher: a bottom navigation over five tabs (menu `main_nav`), each
 * tab a container of `activity_main`, with the app's other screens (camera, playback, call)
 * stacked in the same frame. It resolves the feature switches from the launch extras and the
 * stored settings, applies the debug launch extras, asks for the runtime permissions, and hosts
 * the controllers of each tab.
 *
 * The code is kept in one section per area (see the `// ====` headers); each tab's views sit in
 * their own commented block of `activity_main.xml`.
 */
class MainActivity : AppCompatActivity(), FeatureSettingsBlock.Host, CallFeatureHost, AudioLiveController.Host {

    // ==== Shell: state, lifecycle, navigation =====================================================

    /** The app's settings (`bluetooth_video_settings`), shared with MeshLiveApplication. */
    internal lateinit var prefs: SharedPreferences
        private set

    /** A debug calibration launch (any `test_*` extra): stored choices are not consulted. */
    override var benchmarkLaunch = false
        private set

    /** The advanced-settings switch, which lets advanced-only features read their stored value. */
    internal val advancedSettings: Boolean
        get() = prefs.getBoolean(PREF_ADVANCED_SETTINGS, false)

    internal var currentTab: MainTab = MainTab.LIVE
        private set
    internal var currentScreen: AppScreen = AppScreen.HOME
        private set

    private lateinit var nav: BottomNavigationView
    private var selectingNavItem = false
    private val tabViews = mutableMapOf<MainTab, View>()
    private val screenViews = mutableMapOf<AppScreen, View>()
    private var startedAtMs = 0L
    private var resumedAtMs = 0L

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.localized(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val startupTimer: () -> Long = reference(MainActivityStartupTimer)
        startedAtMs = startupTimer()
        // A wipe cut short finishes before anything reads the stores; while it cannot, only its notice opens.
        if (EmergencyWipe.isPending(this)) {
            val report = EmergencyWipe.resumePendingWipe(this)
            if (!report.complete) {
                startActivity(WipeIncompleteActivity.intent(this, report))
                finish()
                return
            }
        }
        // Malformed extras (from another app or a bad adb line) would throw on every read below.
        intent = SafeLaunchExtras.sanitize(intent)
        prefs = getSharedPreferences(SETTINGS_PREFERENCES, MODE_PRIVATE)
        // The debug wipe control: a launch carrying the token that `files/debug-emergency-wipe-token` holds.
        if (EmergencyWipe.consumeDebugWipeToken(this, intent.getStringExtra(EXTRA_DEBUG_WIPE_TOKEN))) {
            EmergencyWipe.wipe(this, WipeReason.DEBUG_CONTROL)
        }
        val extraKeys = launchExtraKeys(intent)
        benchmarkLaunch = BenchmarkLaunch.fromExtras(
            extraKeys,
            intent.getBooleanExtra(BenchmarkLaunch.EXTRA_USER_LAUNCH, false),
        )
        DebugTunables.benchmarkLaunch = benchmarkLaunch
        if (BuildConfig.DEBUG && extraKeys.isNotEmpty()) {
            log(LaunchExtrasEcho.line(intent.extras))
            SwitchInert.inert(intent.extras).forEach { log(it.line()) }
            log(DisplayRefreshLine.line(this))
        }
        applyDebugLaunchExtras(intent)
        if (EncoderBenchLaunch.requested(intent)) {
            // A debug encoder-bench launch runs only the bench, which needs no radio or screen here.
            runCatching { EncoderBenchLaunch.forward(this, intent) }
                .onFailure { log("encoder_bench: forward failed (${it.javaClass.simpleName})") }
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        bindShell()
        refreshFeatureCatalog()
        applyRelayedCallsLaunchControls(intent)
        BluetoothEpoch.core.register(
            STREAM_PRESENCE_CONSUMER,
            reference(MainActivityStreamPresenceBluetoothOff(this)),
            reference(MainActivityStreamPresenceBluetoothOn(this)),
        )
        installProcessHooks()
        bindHome()
        bindCalls()
        bindLive()
        bindSettings()
        bindPrivacySettings()
        bindContacts()
        chatHandler.post(chatCycle)
        showTab(
            savedInstanceState?.getString(STATE_TAB)?.let { name -> MainTab.entries.firstOrNull { it.name == name } }
                ?: MainTab.LIVE,
        )
        planPermissions(extraKeys, recreated = savedInstanceState != null)
        // After a crash the next start offers its report (share, later, never).
        if (CrashReports.shouldPrompt(CrashReports.enabled(this), CrashReports.pending(CrashReports.dir(this)) != null, extraKeys)) {
            startActivity(CrashReportActivity.intent(this))
        }
        handleRoutedIntent(intent)
        log("main_start: ms=${startupTimer() - startedAtMs} | benchmark=$benchmarkLaunch")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Re-delivered to the running screen (singleTop): notification taps and debug relaunches.
        val safe = SafeLaunchExtras.sanitize(intent)
        setIntent(safe)
        applyDebugLaunchExtras(safe)
        handleRoutedIntent(safe)
    }

    override fun onResume() {
        super.onResume()
        val resumeTimer: () -> Long = reference(MainActivityResumeTimer)
        resumedAtMs = resumeTimer()
        refreshFeatureCatalogSnapshot()
        resumeHome()
        refreshSettings()
        // Back from verifying or blocking, the contacts show the change.
        if (currentTab == MainTab.CONTACTS) refreshContacts()
        requestMissingPermissions()
        // The frozen-video check runs while the call is on screen.
        if (callAnswered && privateCall != null) callScreenUi?.setForeground(true)
        applyNeutralNameChoice()
    }

    override fun onPause() {
        callScreenUi?.setForeground(false)
        pauseHome()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_TAB, currentTab.name)
    }

    override fun onDestroy() {
        BluetoothEpoch.core.unregister(STREAM_PRESENCE_CONSUMER)
        // Puts back the idle provider installed by refreshFeatureCatalog, so no finished activity
        // answers for the dial state.
        DialCollision.ownDial = MainActivityIdleOwnDial
        removeProcessHooks()
        destroyHome()
        destroyLive()
        unbindPrivacySettings()
        debugBenchmark?.close()
        intercomUi?.close()
        closeCalls()
        thread?.close()
        chatRows?.stop()
        chatHandler.removeCallbacks(chatCycle)
        contactWork.shutdown()
        super.onDestroy()
    }

    private fun bindShell() {
        nav = findViewById(R.id.mainNav)
        tabViews[MainTab.LIVE] = findViewById<View>(R.id.screenStack).findViewWithTag(TAG_HOME_SCREEN)
        tabViews[MainTab.CALLS] = findViewById(R.id.callsTabScreen)
        tabViews[MainTab.CHATS] = findViewById<View>(R.id.screenStack).findViewWithTag(TAG_CHATS_SCREEN)
        tabViews[MainTab.CONTACTS] = findViewById(R.id.contactsTabScreen)
        tabViews[MainTab.SETTINGS] = findViewById(R.id.settingsScreen)
        screenViews[AppScreen.HOME] = tabViews.getValue(MainTab.LIVE)
        screenViews[AppScreen.RECEIVER_BROWSER] = findViewById(R.id.receiverBrowserScreen)
        screenViews[AppScreen.CAMERA] = findViewById(R.id.cameraScreen)
        screenViews[AppScreen.CALL_BROWSER] = tabViews.getValue(MainTab.CALLS)
        screenViews[AppScreen.CALL] = findViewById(R.id.callScreen)
        screenViews[AppScreen.SETTINGS] = tabViews.getValue(MainTab.SETTINGS)
        nav.setOnItemSelectedListener { item ->
            val tab = NAV_ITEMS.entries.firstOrNull { it.value == item.itemId }?.key
            if (tab != null && !selectingNavItem) showTab(tab)
            tab != null
        }
        nav.setOnItemReselectedListener { item ->
            // Reselecting Live leaves a live sub-screen for the home screen (and a watched stream).
            if (item.itemId == R.id.navLive && currentScreen == AppScreen.PLAYBACK) leaveWatching()
            if (item.itemId == R.id.navLive) showScreen(AppScreen.HOME)
        }
    }

    /** Opens [tab]: its container shows, every other tab and screen hides. */
    internal fun showTab(tab: MainTab) {
        currentTab = tab
        closeVideoPreview()
        // Selecting the item calls the listener, which would open the tab again.
        if (nav.selectedItemId != NAV_ITEMS.getValue(tab) && !selectingNavItem) {
            selectingNavItem = true
            nav.selectedItemId = NAV_ITEMS.getValue(tab)
            selectingNavItem = false
        }
        val screen = when (tab) {
            MainTab.LIVE -> AppScreen.HOME
            MainTab.CALLS -> AppScreen.CALL_BROWSER
            MainTab.SETTINGS -> AppScreen.SETTINGS
            MainTab.CHATS, MainTab.CONTACTS -> null
        }
        currentScreen = screen ?: currentScreen
        tabViews.forEach { (key, view) -> view.isVisible = key == tab }
        screenViews.forEach { (key, view) -> if (view !in tabViews.values) view.isVisible = false }
        settingsBack.isEnabled = tab == MainTab.SETTINGS && settingsPage.parent != null
        if (tab == MainTab.LIVE) refreshHome()
        if (tab == MainTab.CALLS) {
            updateRecentCalls()
            refreshNearbyPeople()
        }
        if (tab == MainTab.CHATS) refreshChats()
        if (tab == MainTab.CONTACTS) refreshContacts()
        refreshChatBadge()
        refreshStatusChips()
    }

    /** Shows one of the stacked screens; a screen of another tab selects that tab first. */
    internal fun showScreen(screen: AppScreen) {
        val tab = when (screen) {
            AppScreen.HOME, AppScreen.CAMERA, AppScreen.RECEIVER_BROWSER, AppScreen.PLAYBACK -> MainTab.LIVE
            AppScreen.CALL_BROWSER, AppScreen.CALL -> MainTab.CALLS
            AppScreen.SETTINGS -> MainTab.SETTINGS
        }
        if (tab != currentTab) showTab(tab)
        currentScreen = screen
        if (screen != AppScreen.CAMERA) closeVideoPreview()
        val shown = screenViews[screen] ?: return
        (tabViews.values + screenViews.values).toSet().forEach { view -> view.isVisible = view === shown }
        if (screen == AppScreen.HOME) refreshHome()
    }

    // ==== Launch extras and feature switches ======================================================

    /**
     * A boolean launch extra: true or false as the launch intent gives it, null when the intent
     * does not carry [name] as a boolean.
     */
    fun launchExtra(name: String): Boolean? = intent?.extras?.let { extras ->
        if (extras.containsKey(name)) extras.get(name) as? Boolean else null
    }

    /** The stored switch [key] of the settings, or null when it was never set. */
    fun storedFeatureChoice(key: String): Boolean? =
        if (prefs.contains(key)) prefs.getBoolean(key, false) else null

    /** The stored call-feature switch [key] (CallFeature.prefKey), or null when it was never set. */
    fun storedCallFeatureChoice(key: String): Boolean? = CallFeatureResolver.storedChoice(prefs, key)

    /** Call UX switches of this launch (audio focus, ringer, ringback, notifications...). */
    internal var callUx = CallUxSettings()
        private set

    /** Intercom (voice calls, push-to-talk) switches of this launch. */
    internal var intercomFeatures = IntercomFeatureSettings()
        private set

    /** Classic Bluetooth switches of this launch (bond-free connect, visibility). */
    internal var classicFeatures = ClassicFeatureSettings()
        private set

    /** Names and stream titles exchanged with peers. */
    internal var namesAndTitles = false
        private set

    /** Re-resolves the feature catalog from this launch's extras and the stored switches. */
    internal fun refreshFeatureCatalogSnapshot() {
        FeatureCatalog.refresh(
            benchmarkLaunch,
            reference(MainActivityCatalogLaunchExtra(this)),
            reference(MainActivityCatalogStoredFeature(this)),
            advancedSettings,
        )
    }

    /**
     * Resolves every feature switch into the process-wide flags the engines read, and installs
     * this screen's dial state for incoming-call collisions.
     */
    internal fun refreshFeatureCatalog() {
        AppFeatures.registerAll(BuildConfig.UPDATER_AVAILABLE)
        refreshFeatureCatalogSnapshot()
        // Resolvers that take a plain Boolean lookup read an absent extra as off.
        val extraOn: (String) -> Boolean = { launchExtra(it) == true }
        CallReachabilityFeature.enabled = FeatureCatalog.resolve(
            CallReachabilityFeature.spec, benchmarkLaunch,
            reference(CallReachabilityEnabledLaunchExtra(this)), reference(CallReachabilityEnabledStoredFeature(this)), advancedSettings,
        )
        ReachableWhileBrowsingFeature.enabled = FeatureCatalog.resolve(
            ReachableWhileBrowsingFeature.spec, benchmarkLaunch,
            reference(CallReachabilityBrowsingLaunchExtra(this)), reference(CallReachabilityBrowsingStoredFeature(this)), advancedSettings,
        )
        CallResolutionLadderFeature.enabled = FeatureCatalog.resolve(
            CallResolutionLadderFeature.spec, benchmarkLaunch,
            reference(CallResolutionLadderEnabledLaunchExtra(this)), reference(CallResolutionLadderEnabledStoredFeature(this)), advancedSettings,
        )
        RelayedCallsFeature.enabled = FeatureCatalog.resolve(
            RelayedCallsFeature.spec, benchmarkLaunch,
            reference(RelayedCallsEnabledLaunchExtra(this)), reference(RelayedCallsEnabledStoredFeature(this)), advancedSettings,
        )
        RotatingDiscoveryFeature.enabled = FeatureCatalog.resolve(
            RotatingDiscoveryFeature.spec, benchmarkLaunch,
            reference(RotatingIdsEnabledLaunchExtra(this)), ::storedFeatureChoice, advancedSettings,
        )
        neutralBluetoothName = FeatureCatalog.resolve(
            NeutralNameOption.spec, benchmarkLaunch,
            reference(NeutralNameResolvedLaunchExtra(this)), reference(NeutralNameResolvedStoredFeature(this)), advancedSettings,
        )
        classicFeatures = ClassicFeatureSettings.resolve(benchmarkLaunch, extraOn, reference(ClassicFeaturesResolvedStoredFeature(this)))
        CompactDiscoveryFeature.enabled =
            CompactDiscoveryFeature.resolve(benchmarkLaunch, extraOn, reference(CompactDiscoveryEnabledStoredFeature(this)))
        PcAnnouncementFeature.enabled =
            PcAnnouncementFeature.resolve(benchmarkLaunch, extraOn, reference(FindPcsEnabledStoredFeature(this)))
        PcStreamsFeature.enabled = PcAnnouncementFeature.enabled && FeatureCatalog.resolve(
            ConnectivityFeatures.pcStreams, benchmarkLaunch, ::launchExtra, reference(FindPcsStoredFeature(this)),
        )
        DebugTunables.callNativeOpus =
            NativeOpusSettings.resolveEnabled(benchmarkLaunch, extraOn, reference(NativeOpusEnabledStoredFeature(this)))
        OfflineAppShareFeature.enabled =
            OfflineAppShareFeature.resolve(benchmarkLaunch, extraOn, reference(OfflineAppShareEnabledStoredFeature(this)))
        // The call's parts (lock screen, ringer) read the process-wide CallUx.settings.
        callUx = CallUxSettings.resolve(BuildConfig.DEBUG, benchmarkLaunch, reference(CallUxFeaturesStoredCallFeature(this)), extraOn)
            .also { CallUx.settings = it }
        intercomFeatures =
            IntercomFeatureSettings.resolve(benchmarkLaunch, extraOn, reference(IntercomFeaturesResolvedStoredCallFeature(this)))
        namesAndTitles = CallFeatureResolver.enabled(
            CallFeature.NAMES_AND_TITLES, benchmarkLaunch, extraOn, reference(PeerLabelFeatureEnabledStoredCallFeature(this)),
        )
        PeerLabelFeature.titlePagesEnabled = namesAndTitles &&
            NamingFeatures.resolveTitlePages(benchmarkLaunch, extraOn, reference(PeerLabelFeatureSixthStoredCallFeature(this)))
        messagesOn = StoreForwardFeature.resolve(benchmarkLaunch, extraOn, ::storedCallFeatureChoice)
        StoreForwardFeature.enabled = messagesOn
        // The message engine and its chat sessions run only under the Messages switch.
        MessagingV2Feature.enabled = messagesOn && FeatureCatalog.resolve(
            MessagingV2Feature.spec, benchmarkLaunch,
            reference(MainActivityMessagingLaunchExtra(this)), reference(MainActivityMessagingStoredFeature(this)), advancedSettings,
        )
        MessagingV2ChatFeature.enabled = MessagingV2Feature.enabled && FeatureCatalog.resolve(
            MessagingV2ChatFeature.spec, benchmarkLaunch,
            reference(MainActivityMessagingChatLaunchExtra(this)), reference(MainActivityMessagingChatStoredFeature(this)), advancedSettings,
        )
        if (::nav.isInitialized) nav.menu.findItem(R.id.navChats).isVisible = ChatTab.visible(messagesOn)
        DialCollision.ownDial = reference(MainActivityCurrentOwnDial(this))
    }

    /** Whether the neutral Bluetooth name is in use (privacy settings). */
    internal var neutralBluetoothName = true
        private set

    /** Whether messages (store and forward) are on; the Chats tab shows only then. */
    internal var messagesOn = false
        private set

    /** The debug launch switches; each applier ignores its extras in a release build. */
    private fun applyDebugLaunchExtras(intent: Intent) {
        runCatching { AdvertisingSwitches.applyLaunchExtras(intent) }
        runCatching { AudioSwitches.applyLaunchExtras(intent) }
        runCatching { ServiceSwitches.applyLaunchExtras(intent, this) }
        runCatching { ThermalSwitches.applyLaunchExtras(intent) }
        runCatching { BackgroundSwitches.applyLaunchExtras(intent) }
        runCatching { CameraSwitches.applyLaunchExtras(intent) }
        runCatching { CocSwitches.applyLaunchExtras(intent) }
        runCatching { CutoverSwitches.applyLaunchExtras(intent) }
        runCatching { DecoderSwitches.applyLaunchExtras(intent) }
        runCatching { GattSwitches.applyLaunchExtras(intent) }
        runCatching { PhySwitches.applyLaunchExtras(intent) }
        runCatching { PhySwitches.applyRadioArms(intent) }
        runCatching { CocAvailabilitySwitches.readLaunchExtras(intent) }
        runCatching { CallSendPauseInject.readLaunchExtras(intent) }
        runCatching { UpdateRuntime.readDebugExtras(intent) }
        runCatching { DebugContactControl.applyEpochLength(this, intent) }
        runCatching { DebugContactControl.applyDayOffset(this, intent) }
        runCatching { DebugContactControl.handleIntent(this, intent) }
        DebugTunables.devicePolicyOff = parseDevicePolicySwitches(intent.getStringExtra(EXTRA_DEVICE_POLICY_OFF))
        if (BuildConfig.DEBUG) {
            Bmh3Feature.configureDebug(
                intent.getBooleanExtra(Bmh3Feature.EXTRA_ONLY, false),
                intent.getBooleanExtra(Bmh3Feature.EXTRA_CONTACTS_ONLY, false),
                intent.getStringExtra(Bmh3Feature.EXTRA_TEST_LEASE),
            )
            CodecPowerAware.enabled = intent.getBooleanExtra(CodecPowerAware.EXTRA, true)
        }
        runCatching { GapNameProbe.maybeStart(this, bluetoothAdapter(), intent.extras, "launch") }
        runCatching { InboundProbe.startIfRequested(this) }
        DebugGattDial.request(
            intent.getStringExtra(DebugGattDial.EXTRA_ADDRESS),
            intent.getStringExtra(DebugGattDial.EXTRA_SERVICE),
            intent.getStringExtra(DebugGattDial.EXTRA_ADDRESS_TYPE),
        )?.let { request -> runCatching { DebugGattDial.start(this, bluetoothAdapter(), request) } }
        runCatching { startDebugBenchmark(intent) }.onFailure { log("benchmark: failed (${it.message})") }
    }

    private var debugBenchmark: DebugBenchmarkCoordinator? = null

    /**
     * Debug: an offline encoder benchmark (`offline_benchmark`) or a transport experiment
     * (`test_experiment`, over the transport `test_transport` names), one run at a time.
     */
    private fun startDebugBenchmark(intent: Intent) {
        if (!BuildConfig.DEBUG || debugBenchmark != null) return
        val offline = intent.hasExtra(BenchmarkLaunch.EXTRA_OFFLINE_BENCHMARK)
        if (!offline && !intent.hasExtra(EXTRA_EXPERIMENT)) return
        val run = DebugBenchmarkCoordinator(this, { log("benchmark: $it") }) {
            debugBenchmark?.close()
            debugBenchmark = null
        }
        debugBenchmark = run
        if (offline) return run.runOffline(intent)
        val adapter = bluetoothAdapter() ?: error("no Bluetooth adapter")
        run.runTransport(
            intent, adapter,
            debugTransportOverride(intent.getStringExtra(EXTRA_TRANSPORT)) ?: BluetoothTransportOption.BLE_L2CAP,
        )
    }

    /** The relayed-calls launch controls (debug only; the benchmark pins and route limits). */
    private fun applyRelayedCallsLaunchControls(intent: Intent) {
        val controls = RelayedCallsFeature.resolveRouteControls(
            BuildConfig.DEBUG,
            reference(MainActivityRouteControlsIntExtra(intent)),
            reference(MainActivityRouteControlsBooleanExtra(intent)),
            reference(MainActivityRouteControlsStringExtra(intent)),
        )
        RelayedCallsFeature.requireRelays = controls.requireRelays
        RelayedCallsFeature.noDirectSightings = controls.noDirectSightings
        RelayedCallsFeature.helperPin = controls.helperPin
        RelayedCallsFeature.nextHopPin = controls.nextHopPin
        RelayedCallsFeature.maxRelays = RelayedCallsFeature.resolveMaxRelays(
            benchmarkLaunch,
            intent.getIntExtra(RelayedCallsFeature.EXTRA_MAX_RELAYS, 0),
        )
        RelayedCallsFeature.helpEnabled = launchExtra(RelayedCallsFeature.EXTRA_HELP)
            ?: prefs.getBoolean(RelayedCallsFeature.PREF_HELP, true)
        RelayedCallsFeature.consentEnabled = launchExtra(RelayedCallsFeature.EXTRA_CONSENT)
            ?: prefs.getBoolean(RelayedCallsFeature.PREF_CONSENT, true)
        RelayedCallsFeature.listRoutedStrangers =
            benchmarkLaunch && launchExtra(RelayedCallsFeature.EXTRA_LIST_STRANGERS) == true
        RelayedCallsFeature.rotatingCompat = launchExtra(RelayedCallsFeature.EXTRA_ROTATING_COMPAT) ?: true
    }

    /** Routes what a notification or another screen sent: a call action, a conversation. */
    private fun handleRoutedIntent(intent: Intent) {
        intent.getStringExtra(CallNotificationActions.EXTRA_ACTION)?.let { action ->
            onCallNotificationAction(action, intent.getStringExtra(CallNotificationActions.EXTRA_TOKEN))
        }
        intent.getStringExtra(ConversationRoute.EXTRA_CONVERSATION)?.let(::openConversationFromNotification)
        // The missed-call notification's "Call back", only with this process's token (else the app just opens).
        intent.getStringExtra(MissedCallNotification.EXTRA_CALL_BACK)
            ?.takeIf { RelayedCallsNotification.isAuthentic(intent.getStringExtra(CallNotificationActions.EXTRA_TOKEN)) }
            ?.let { callPerson(it, video = false) }
        // Debug builds: the debug meet extra opens the verify screen's meet flow.
        DebugMeetControl.handleIntent(this, intent)
    }

    // ==== Permissions ============================================================================

    private var permissionsAsked = false

    /** The runtime permissions the main screen needs to be reachable and to call. */
    internal fun readinessPermissions(): List<String> =
        RuntimePermissionPlan.readiness(Build.VERSION.SDK_INT, DebugTunables.callReadinessPermissions)

    internal fun missingPermissions(): List<String> = readinessPermissions().filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * First run (no extras, not recreated): the onboarding opens over this screen and asks for the
     * onboarding set; afterwards onResume asks only for what is still missing and was not refused.
     */
    private fun planPermissions(extraKeys: Set<String>, recreated: Boolean) {
        val onboarding = shouldShowOnboarding(
            OnboardingState.isDone(this),
            extraKeys.isNotEmpty() || BenchmarkLaunch.skipsOnboarding(extraKeys, launchExtra(BenchmarkLaunch.EXTRA_USER_LAUNCH) == true),
            recreated,
        )
        if (!onboarding) return
        // The onboarding asks for the onboarding set; this screen waits until it closes.
        OnboardingState.open = true
        startActivity(Intent(this, OnboardingActivity::class.java))
    }

    /** Asks once per screen for the readiness grants still missing, except those refused at onboarding. */
    private fun requestMissingPermissions() {
        if (permissionsAsked) return
        if (RuntimePermissionPlan.mainScreenWaits(OnboardingState.open, benchmarkLaunch)) return
        val missing = RuntimePermissionPlan.afterOnboarding(missingPermissions(), OnboardingState.takeRefused())
        if (missing.isEmpty()) return
        permissionsAsked = true
        requestPermissions(missing.toTypedArray(), REQUEST_READINESS_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_MICROPHONE && hasMicrophonePermission()) pendingMicrophoneGrant?.invoke()
        if (requestCode == REQUEST_MICROPHONE) pendingMicrophoneGrant = null
        if (requestCode == REQUEST_WIFI_PERMISSIONS) pendingWifiGrant?.also { pendingWifiGrant = null }?.invoke()
        if (requestCode == REQUEST_LIVE_MEDIA && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) showVideoGoLive()
        refreshHome()
        refreshStatusChips()
    }

    /** Opens the system permission prompt again, or the app's settings page once refused for good. */
    internal fun requestPermissionsAgain() {
        val missing = missingPermissions()
        if (missing.isEmpty()) return
        if (permissionsBlocked(missing)) {
            openAppSettings()
        } else {
            permissionsAsked = true
            requestPermissions(missing.toTypedArray(), REQUEST_READINESS_PERMISSIONS)
        }
    }

    private fun openAppSettings() {
        runCatching {
            startActivity(
                Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(android.net.Uri.fromParts("package", packageName, null)),
            )
        }
    }

    /** Refused for good: the system prompt no longer shows, only the app's settings page grants. */
    private fun permissionsBlocked(missing: List<String>): Boolean =
        permissionsAsked && missing.none { shouldShowRequestPermissionRationale(it) }

    /** What is missing, named as the system groups it: "Allow Nearby devices and Microphone so…". */
    internal fun missingPermissionsText(): String {
        val names = MissingPermissions.groups(missingPermissions()).map { group ->
            getString(
                when (group) {
                    MissingPermissions.Group.NEARBY_DEVICES -> R.string.permission_name_nearby
                    MissingPermissions.Group.CAMERA -> R.string.permission_name_camera
                    MissingPermissions.Group.MICROPHONE -> R.string.permission_name_microphone
                    MissingPermissions.Group.LOCATION -> R.string.permission_name_location
                },
            )
        }
        if (names.isEmpty()) return getString(R.string.readiness_permissions_text)
        val list = MissingPermissions.join(names, getString(R.string.list_separator), getString(R.string.list_last_separator))
        return getString(R.string.permissions_needed, list)
    }

    // ==== Home tab (Live) =========================================================================

    private var updatesHome: UpdatesHome? = null
    private var storeBanner: VerifiedStoreBannerController? = null

    private fun bindHome() {
        updatesHome = runCatching {
            UpdatesHome(this, prefs, findViewById(R.id.homeUpdateNotice)) {
                currentScreen == AppScreen.HOME && !isFinishing
            }.also { it.apply() }
        }.onFailure { log("home_updates: ${it.javaClass.simpleName}") }.getOrNull()
        findViewById<View>(R.id.homeReadinessAction).setOnClickListener { onReadinessAction() }
        findViewById<View>(R.id.homeMessagesButton).setOnClickListener {
            // Without Messaging v2 the messages live on the older store-and-forward screen.
            if (MessagingV2Feature.enabled) showTab(MainTab.CHATS) else startActivity(Intent(this, MessagesActivity::class.java))
        }
        storeBanner = VerifiedStoreBannerController(
            this, findViewById(R.id.homeVerifiedStoreBanner), findViewById(R.id.homeVerifiedStoreText),
            findViewById(R.id.homeVerifiedStoreReset),
        )
        DozeWatchdog.start(this)
    }

    private fun resumeHome() {
        updatesHome?.onResume()
        storeBanner?.start()
        refreshHome()
    }

    private fun pauseHome() {
        storeBanner?.stop()
    }

    private fun destroyHome() {
        updatesHome?.stop()
        storeBanner?.close()
        DozeWatchdog.stop(this)
    }

    /** What blocks calls and live right now, first blocker first. */
    internal fun readiness(): HomeReadiness {
        val adapter = bluetoothAdapter()
        return homeReadiness(
            hasAdapter = adapter != null,
            permissionsGranted = missingPermissions().isEmpty(),
            bluetoothOn = runCatching { adapter?.isEnabled == true }.getOrDefault(false),
        )
    }

    /** Redraws the home screen's readiness card, identity, banners and recent calls. */
    internal fun refreshHome() {
        if (!::nav.isInitialized) return
        val state = readiness()
        val (titleRes, textRes, actionRes) = when (state) {
            HomeReadiness.UNSUPPORTED -> Triple(R.string.readiness_unsupported_title, R.string.readiness_unsupported_text, 0)
            HomeReadiness.PERMISSIONS_NEEDED -> Triple(
                R.string.readiness_permissions_title,
                0,
                if (permissionsBlocked(missingPermissions())) R.string.readiness_permissions_settings_action
                else R.string.readiness_permissions_action,
            )
            HomeReadiness.BLUETOOTH_OFF -> Triple(R.string.readiness_off_title, R.string.readiness_off_text, R.string.readiness_off_action)
            // Only a call endpoint that listens may claim that phones nearby can call (homeReachability).
            HomeReadiness.READY -> Triple(
                R.string.readiness_ready_title,
                when (
                    homeReachability(
                        CallReachability.plan(
                            ReachabilityInputs(
                                featureEnabled = CallReachabilityFeature.enabled,
                                screen = ReachabilityScreen.HOME,
                                foreground = true,
                                foregroundServiceHeld = ActiveVideoSessionService.heldTypes != 0,
                                bluetoothReady = true,
                            ),
                        ),
                        endpointAvailable = callServer != null || callCocServer != null,
                        endpointStarting = false,
                    )
                ) {
                    HomeReachability.REACHABLE -> R.string.readiness_ready_text
                    HomeReachability.STARTING -> R.string.readiness_reachable_starting_text
                    HomeReachability.NOT_REACHABLE -> R.string.readiness_not_reachable_text
                },
                0,
            )
        }
        findViewById<TextView>(R.id.homeReadinessTitle).setText(titleRes)
        findViewById<TextView>(R.id.homeReadinessText).apply {
            if (textRes != 0) setText(textRes) else text = missingPermissionsText()
        }
        findViewById<ImageView>(R.id.homeReadinessIcon).setImageResource(
            if (state == HomeReadiness.READY) R.drawable.ic_check_circle else R.drawable.ic_warning,
        )
        findViewById<Button>(R.id.homeReadinessAction).apply {
            isVisible = actionRes != 0
            if (actionRes != 0) setText(actionRes)
        }
        findViewById<View>(R.id.homeMessagesButton).isVisible = ChatTab.visible(messagesOn)
        // What people nearby see of this phone: its name, or why none is shown.
        findViewById<TextView>(R.id.homeIdentityText).text = runCatching {
            OwnNearbyName.currentLine(this) ?: OwnNearbyName.nameNotSet(this)
        }.getOrDefault(OwnNearbyName.nameNotSet(this))
        val deepSleep = runCatching { DistributionUiBackend.current.deepSleepBanner(this) }.getOrNull()
        findViewById<TextView>(R.id.homeDeepSleepBanner).apply {
            isVisible = deepSleep != null
            text = deepSleep.orEmpty()
        }
        updatesHome?.refreshNotice()
        updateRecentCalls()
    }

    private fun onReadinessAction() {
        when (readiness()) {
            HomeReadiness.PERMISSIONS_NEEDED -> requestPermissionsAgain()
            HomeReadiness.BLUETOOTH_OFF -> runCatching {
                startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }
            else -> Unit
        }
    }

    /** The status chips of the tab top bars: one line for the readiness of the whole app. */
    private fun refreshStatusChips() {
        if (!::nav.isInitialized) return
        val state = readiness()
        val (label, color) = when (state) {
            HomeReadiness.READY -> R.string.status_ready to R.color.success
            HomeReadiness.BLUETOOTH_OFF -> R.string.status_bluetooth_off to R.color.warning
            HomeReadiness.PERMISSIONS_NEEDED -> R.string.status_permissions to R.color.warning
            HomeReadiness.UNSUPPORTED -> R.string.status_no_bluetooth to R.color.danger
        }
        STATUS_CHIPS.forEach { id ->
            val chip = findViewById<View>(id) ?: return@forEach
            chip.findViewById<TextView>(R.id.statusChipLabel).setText(label)
            chip.findViewById<View>(R.id.statusChipDot).backgroundTintList =
                ContextCompat.getColorStateList(this, color)
        }
    }

    /** Redraws the recent calls of the home screen (the last [HOME_RECENT_ROWS]). */
    fun updateRecentCalls() {
        if (!::nav.isInitialized) return
        val list = findViewById<LinearLayout>(R.id.homeRecentList)
        val empty = findViewById<TextView>(R.id.homeRecentEmpty)
        val unreadable = RecentCalls.isUnreadable(this)
        val calls = if (unreadable) emptyList() else RecentCalls.load(this).take(HOME_RECENT_ROWS)
        list.removeAllViews()
        val names = if (calls.isEmpty()) emptyMap() else SecurityUiBackend.current.contactNames(this)
        calls.forEach { call ->
            list.addView(if (call.blocked) CallBlockingUi.blockedRecentRow(this, list, call) else recentCallRow(list, call, names))
        }
        // The last call was with someone not in the contacts: the follow-up offers to block or report them.
        val latest = calls.firstOrNull()
        val contacts = if (latest == null) emptySet() else SecurityUiBackend.current.contacts(this).map { it.prefixHex }.toSet()
        if (latest != null && StrangerCallFollowup.offer(latest, contacts, enabled = latest.fingerprintHex.isNotEmpty())) {
            val name = list.getChildAt(0).findViewById<TextView>(R.id.personName).text.toString()
            list.addView(TextView(this).apply { text = getString(R.string.recent_stranger_note, name) }, 1)
            val actions = LayoutInflater.from(this).inflate(R.layout.item_text_button, list, false) as TextView
            actions.setText(R.string.recent_stranger_actions)
            actions.setOnClickListener { CallBlockingUi.blockFromRecent(this, latest, name) }
            list.addView(actions, 2)
        }
        empty.isVisible = calls.isEmpty()
        empty.setText(if (unreadable) R.string.recent_unreadable else R.string.recent_empty)
    }

    private fun recentCallRow(parent: ViewGroup, call: RecentCall, contactNames: Map<String, String>): View {
        val row = LayoutInflater.from(this).inflate(R.layout.item_person_row, parent, false)
        // A known caller shows by contact name, or else by handle.
        val name = call.strangerName.ifBlank {
            if (call.nodePrefixHex.isEmpty()) getString(R.string.recent_stranger) else CallBlockingUi.nameFor(call.nodePrefixHex, contactNames)
        }
        val kind = getString(if (call.video) R.string.recent_video else R.string.recent_voice)
        val arrow = when (call.direction) {
            CallDirection.INCOMING -> getString(R.string.recent_incoming_arrow)
            CallDirection.OUTGOING -> getString(R.string.recent_outgoing_arrow)
            CallDirection.UNKNOWN -> ""
        }
        val ago = android.text.format.DateUtils.getRelativeTimeSpanString(
            call.atMs, System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS,
        ).toString()
        val detail = getString(R.string.recent_outcome, arrow, kind, getString(call.result.labelRes), ago).trim()
        row.findViewById<TextView>(R.id.personAvatar).apply {
            text = name.take(1).uppercase()
            backgroundTintList = android.content.res.ColorStateList.valueOf(identityColor(call.nodePrefixHex))
        }
        row.findViewById<TextView>(R.id.personName).text = name
        row.findViewById<TextView>(R.id.personReach).text = detail
        row.findViewById<View>(R.id.personVoiceButton).isVisible = false
        row.findViewById<View>(R.id.personVideoButton).isVisible = false
        row.contentDescription = getString(R.string.recent_row_description, name, detail)
        // Tapping the row calls that person again, as the call was (voice or video).
        if (call.nodePrefixHex.isNotEmpty()) row.setOnClickListener { callPerson(call.nodePrefixHex, call.video) }
        // A caller known by fingerprint can be blocked (or reported) from the row.
        if (call.fingerprintHex.isNotEmpty()) {
            row.setOnLongClickListener { CallBlockingUi.blockFromRecent(this, call, name).let { true } }
        }
        return row
    }

    // ==== Live: watch, stream browser, go live ====================================================

    /** The parent to rejoin first after a relay route failed (RelayChildReanchor). */
    var preferredRecoveryParent: ByteArray? = null
        internal set

    /** The transport to prefer while reconnecting a watched stream. */
    var reconnectPreferredTransport: BluetoothTransportOption? = null
        internal set

    /** Whether stream presence (finding and announcing streams) may run: Bluetooth is on. */
    internal var streamPresenceArmed = true
        private set

    /** Bluetooth went off: nearby streams can no longer be reached, the browser empties. */
    fun streamPresenceBluetoothOff() {
        streamPresenceArmed = false
        log("stream_presence: bluetooth=off")
        runOnUiThread {
            refreshHome()
            refreshStatusChips()
        }
    }

    /** Bluetooth came back: stream presence re-arms and the browser refreshes. */
    fun streamPresenceBluetoothOn() {
        streamPresenceArmed = true
        log("stream_presence: bluetooth=on")
        runOnUiThread {
            refreshHome()
            refreshStatusChips()
        }
    }

    /** Bonded classic Bluetooth phones to send a stream to over RFCOMM, by name. */
    internal var classicDestinations: List<BluetoothDevice> = emptyList()
        private set

    /** Re-reads the classic destinations (bonded classic or dual-mode devices), sorted by name. */
    internal fun refreshClassicDestinations(): List<BluetoothDevice> {
        // Without the Bluetooth grant the bonded set cannot be read: no destinations then.
        val bonded = runCatching { bluetoothAdapter()?.bondedDevices.orEmpty() }.getOrDefault(emptySet())
        classicDestinations = bonded
            .filter { runCatching { it.type != BluetoothDevice.DEVICE_TYPE_LE }.getOrDefault(false) }
            .sortedWith(MainActivityClassicDestinationNameOrder<BluetoothDevice>())
        return classicDestinations
    }

    // ---- Live: going live, the receivers and streams nearby, audio live (AudioLiveController.Host)

    /** The audio live screens; the Go live choice (video or audio) opens through it. */
    internal lateinit var audioLive: AudioLiveController
        private set
    private var liveBroadcaster: BluetoothVideoBroadcaster? = null
    private var liveOffer: BleDiscoveryAdvertiser? = null
    private var liveScan: BleL2capDiscovery? = null
    private var liveStreamToken = 0
    /** The token the offer carries (the route token of a rotating offer), which the viewers ask with. */
    private var liveOfferToken = 0
    private var livePaused = false
    private var watching: AndroidVideoReceiver? = null
    private var watchedOffer: BleL2capPeer? = null
    private var liveRelay: BluetoothVideoRelay? = null
    /** The microphone and camera toggles of this phone's video stream, as its viewers are told them. */
    private val liveMedia = LiveMediaState()
    private var livePreview: CameraPreview? = null
    private var liveLens = CameraLens.BACK
    private var liveMicrophone: MicrophoneOpusEncoder? = null
    private var liveTitlePages: TitleAdvertiser? = null
    /** The title chosen for the video stream before its preview, advertised once it goes live. */
    private var liveTitle: String? = null
    private val foundPeers = java.util.concurrent.ConcurrentHashMap<String, BleL2capPeer>()
    /** When each of [foundPeers] was last sighted (elapsed ms), so sightings age out. */
    private val foundAt = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private val liveHandler = android.os.Handler(android.os.Looper.getMainLooper())

    /** Viewers nearby asking for this phone's stream, by label. */
    internal var bleReceivers: List<BleL2capPeer> = emptyList()
        private set

    /**
     * Stream offers nearby, by label (one stream's routes together), then the preferred recovery
     * parent, the cheapest route and the preferred transport first.
     */
    internal var nearbyStreamPeers: List<BleL2capPeer> = emptyList()
        private set

    private fun bindLive() {
        audioLive = AudioLiveController(this, this)
        screenViews[AppScreen.PLAYBACK] = findViewById(R.id.cameraScreen)
        findViewById<View>(R.id.streamToggleButton).setOnClickListener { goLiveOrExplain() }
        findViewById<View>(R.id.streamModeButton).setOnClickListener {
            showScreen(AppScreen.RECEIVER_BROWSER)
            startLiveScan()
            renderStreamBrowser()
        }
        findViewById<ListView>(R.id.streamList).setOnItemClickListener { _, _, position, _ ->
            streamRows.getOrNull(position)?.best?.let(::joinStream)
        }
        // A stream's title completed from its title pages: the browser row shows it.
        StreamTitles.onNewTitle = { runOnUiThread { if (currentScreen == AppScreen.RECEIVER_BROWSER) renderStreamBrowser() } }
        if (BuildConfig.DEBUG) {
            ContextCompat.registerReceiver(
                this, cleanShutdownReceiver, IntentFilter(CleanShutdown.ACTION), ContextCompat.RECEIVER_EXPORTED,
            )
        }
    }

    /** Go live, or show what stands in the way (LiveStartGate) beside the button, with its fix. */
    private fun goLiveOrExplain() {
        val adapter = bluetoothAdapter()
        val block = LiveStartGate.block(
            liveBroadcaster != null, adapter != null, missingPermissions().isEmpty(), runCatching { adapter?.isEnabled }.getOrNull() == true,
        )
        findViewById<View>(R.id.liveStartNotice).isVisible = block != LiveStartBlock.NONE
        if (block == LiveStartBlock.NONE) return audioLive.onGoLive()
        findViewById<TextView>(R.id.liveStartNoticeText).text = when (block) {
            LiveStartBlock.PERMISSIONS -> missingPermissionsText()
            LiveStartBlock.BLUETOOTH_OFF -> getString(R.string.live_blocked_bluetooth_off)
            else -> getString(R.string.status_bluetooth_unavailable)
        }
        val rationaleDue = missingPermissions().any { shouldShowRequestPermissionRationale(it) }
        val action = LiveStartGate.action(block, permissionsAsked, rationaleDue)
        findViewById<Button>(R.id.liveStartNoticeAction).apply {
            isVisible = action != LiveStartAction.NONE
            text = when (action) {
                LiveStartAction.OPEN_SETTINGS -> getString(R.string.readiness_permissions_settings_action)
                LiveStartAction.TURN_ON_BLUETOOTH -> getString(R.string.status_turn_on_bluetooth)
                else -> getString(R.string.readiness_permissions_action)
            }
            setOnClickListener {
                if (action == LiveStartAction.TURN_ON_BLUETOOTH) {
                    runCatching { startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
                } else {
                    requestPermissionsAgain()
                }
            }
        }
    }

    /**
     * Debug builds: `adb shell am broadcast -a com.example.bluetoothtest.debug.CLEAN_SHUTDOWN --es
     * nonce X` ends the sessions and this screen the normal way, then logs what is still open.
     */
    private val cleanShutdownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            CleanShutdown.begin(intent.getStringExtra(CleanShutdown.EXTRA_NONCE))
            endPrivateCall()
            ActiveVideoSessionService.stop(this@MainActivity)
            finish()
            CleanShutdown.awaitAndLog(android.os.Handler(mainLooper))
        }
    }

    private fun destroyLive() {
        if (BuildConfig.DEBUG) runCatching { unregisterReceiver(cleanShutdownReceiver) }
        StreamTitles.onNewTitle = null
        if (::audioLive.isInitialized && audioLive.mode) stopBroadcast("Stopped.")
        endVideoBroadcast("closed")
        watching?.close()
        liveRelay?.close()
        if (::audioLive.isInitialized) frameAge.stop()
        liveHandler.removeCallbacks(liveScanTick)
        liveScan?.close()
        liveScan = null
    }

    /** Re-reads the viewers asking for this phone's stream from what the scan found. */
    internal fun refreshBleReceivers(): List<BleL2capPeer> {
        val token = liveOfferToken
        // A relay (relay-capable, asking for no stream in particular) is dialled as a viewer is.
        bleReceivers = foundPeers.values.filter {
            token != 0 && (it.announcement.isViewerRequest(token) ||
                it.announcement.isViewerRequest(0) && it.announcement.flags and DiscoveryAnnouncement.FLAG_RELAY_CAPABLE != 0)
        }
            .sortedWith(MainActivityBleReceiverLabelOrder())
        return bleReceivers
    }

    /** Re-reads the stream offers nearby from what the scan found. */
    internal fun refreshNearbyStreamPeers(): List<BleL2capPeer> {
        nearbyStreamPeers = CallBlocking.hideBlockedStreams(this, foundPeers.values.filter {
            it.announcement.isStreamOffer() && it.announcement.streamOfferKind() != StreamOfferKind.MALFORMED
        }).sortedWith(
            MainActivityStreamPeerRouteSubrankOrder(
                MainActivityStreamPeerRouteRankOrder(
                    MainActivityStreamPeerRecoveryRankOrder(MainActivityStreamPeerLabelOrder(), this),
                    this,
                ),
                this,
            ),
        )
        return nearbyStreamPeers
    }

    /** Scans on (continuous, every sighting reported) while live, watching or browsing; the tick keeps it so. */
    private fun startLiveScan() {
        liveHandler.removeCallbacks(liveScanTick)
        liveHandler.postDelayed(liveScanTick, LIVE_SCAN_TICK_MS)
        if (liveScan != null || !streamPresenceArmed) return
        val adapter = bluetoothAdapter() ?: return
        liveScan = runCatching {
            BleL2capDiscovery(
                adapter,
                onPeer = { peer ->
                    val key = peer.label + "|" + peer.device.address
                    foundPeers[key] = peer
                    // A phone not seen lately counts at once; the tick takes in the rest.
                    if (foundAt.put(key, android.os.SystemClock.elapsedRealtime()) == null) runOnUiThread(::onLivePeersChanged)
                },
                onFinished = { runOnUiThread { liveScan = null } },
                onError = ::log,
                // Rotating stream offers and viewer requests (RotatingStreamAnnouncements).
                acceptRotating = RotatingDiscoveryFeature.enabled,
                scanDurationMs = 0L,
                reportDuplicates = true,
            ).also { it.start() }
        }.onFailure { log("live_scan: ${it.javaClass.simpleName}") }.getOrNull()
    }

    /** While needed, the scan restarts if it stopped and the lists age; otherwise the scan ends. */
    private val liveScanTick = Runnable {
        if (liveBroadcaster == null && watching == null && currentScreen != AppScreen.RECEIVER_BROWSER && currentScreen != AppScreen.PLAYBACK) {
            liveScan?.close()
            liveScan = null
            liveRelay?.close()
        } else {
            startLiveScan()
            onLivePeersChanged()
        }
    }

    /** A scan result: the browser redraws, and a running broadcast dials the viewers asking for it. */
    internal fun onLivePeersChanged() {
        val now = android.os.SystemClock.elapsedRealtime()
        // A phone that went away leaves the lists once its last sighting is stale.
        foundAt.entries.removeIf { !streamOfferIsFresh(it.value, now) }
        foundPeers.keys.retainAll(foundAt.keys)
        val listed = nearbyStreamPeers.map(BleL2capPeer::label)
        refreshNearbyStreamPeers()
        if (currentScreen == AppScreen.RECEIVER_BROWSER && nearbyStreamPeers.map(BleL2capPeer::label) != listed) renderStreamBrowser()
        if (watching == null && currentScreen == AppScreen.PLAYBACK) retryJoin()
        relayWatchedStream(now)
        val broadcaster = liveBroadcaster ?: return
        val viewers = refreshBleReceivers().takeIf { it.isNotEmpty() } ?: return
        val audio = if (liveEncoder == null) audioLive.source?.sendConfig ?: return else null
        runCatching {
            // Audio comes with a video stream too: its microphone starts with the first viewer (holdLiveMicrophone).
            broadcaster.connect(
                this, viewers, liveCodec ?: VideoCodec.availableEncoders().firstOrNull() ?: return, liveSettings,
                BluetoothTransportOption.BLE_L2CAP, if (audio == null) CameraOrientation.currentCameraRotationDegrees(this, liveLens) else 0,
                true, BlePhyPreference.TWO_M, audioLiveConfig = audio,
            )
        }.onFailure { log("live_connect: ${it.message}") }
    }

    /** The viewers the relay here serves, kept when a phone asking later restarts it. */
    private var relayChildren: List<BleL2capPeer> = emptyList()
    private var relayRestarting = false
    /** An audio relay's inbound health, and its stream's key for the cooldown after a drop. */
    private var relayGuard: AudioLiveRelayInboundGuard? = null
    private var relayKey = ""
    /** The preset of the audio stream this phone listens to, from its header (0 before it). */
    private var watchedAudioPreset = 0

    /**
     * Relay watching, on unless a benchmark launch and paused on low battery (HomeUi): the viewers
     * asking for the stream this phone watches get it through a relay here, a phone asking later
     * too. An audio stream is relayed only when its rate fits the relay budget
     * (AudioLiveRelayAdmission) and outside the cooldown after a drop for a poor inbound rate
     * (AudioLiveRelayInboundGuard, AudioLiveRelayMemory).
     */
    private fun relayWatchedStream(now: Long) {
        val watched = watchedOffer?.announcement?.takeIf {
            val device = relayedCallsDeviceState()
            relayDefaultOn(benchmarkLaunch) && !relayAutoPaused(device.batteryPercent, device.charging, device.batterySaver)
        }
        if (watched == null) {
            relayChildren = emptyList()
            liveRelay?.close()
            return
        }
        val key = "%08x".format(watched.logicalStreamToken())
        relayGuard?.let { guard ->
            if (guard.verdict(now) == AudioLiveRelayInboundGuard.Verdict.DROP_CHILD) {
                AudioLiveRelayMemory.onDropped(relayKey, now)
                liveRelay?.close()
            } else if (guard.childCarriedHealthily(now)) {
                AudioLiveRelayMemory.onHealthy(relayKey)
            }
        }
        val transport = watched.transportOption()
        val preset = watchedAudioPreset
        val audio = watched.isAudioOnlyOffer()
        if (audio && (preset == 0 || AudioLiveRelayMemory.blockedForMs(key, now) > 0 || !AudioLiveRelayAdmission.fits(
                LinkCapacity.budgetKbps(transport, LinkLoadKind.RELAY, AudioLiveRelayAdmission.perLinkKbps(preset)), preset,
            ))
        ) return
        val joining = foundPeers.values.filter { peer ->
            peer.announcement.isViewerRequest(watched.streamToken) && peer.announcement.transportOption() == transport &&
                relayChildren.none { it.announcement.nodeIdPrefix.contentEquals(peer.announcement.nodeIdPrefix) }
        }.distinctBy { it.announcement.nodeIdPrefix.contentHashCode() }
        relayChildren = relayChildren + joining
        val running = liveRelay
        if (running != null) {
            // A phone asking while this one relays: the relay starts again, with it among its viewers.
            if (joining.isNotEmpty()) {
                relayRestarting = true
                running.close()
            }
            return
        }
        val adapter = bluetoothAdapter() ?: return
        if (relayChildren.isEmpty()) return
        val children = relayChildren
        val guard = if (audio) AudioLiveRelayInboundGuard(AudioLiveRelayAdmission.trickleRateKbps(preset).toDouble()) else null
        lateinit var relay: BluetoothVideoRelay
        relay = BluetoothVideoRelay(
            ::log,
            onStopped = {
                runOnUiThread {
                    if (liveRelay !== relay) return@runOnUiThread
                    liveRelay = null
                    relayGuard = null
                    if (!relayRestarting) relayChildren = emptyList()
                    relayRestarting = false
                }
            },
            onSourceBytes = { bytes ->
                val at = android.os.SystemClock.elapsedRealtime()
                guard?.onChildCount(children.size, at)
                guard?.onBytes(bytes, at)
            },
        )
        liveRelay = relay
        relayGuard = guard
        relayKey = key
        relay.start(this, adapter, children, transport)
    }

    // ---- Live: going live with video (the camera screen)

    private var liveEncoder: CameraVideoEncoder? = null
    private var liveCodec: VideoCodec? = null
    private var liveSettings = VideoSettings.DEFAULT
    /** The video stream's rate, fitted to its slowest viewer's link. */
    @Volatile private var liveRate: LinkRateController? = null

    /** A broadcaster for this phone's stream; [onListenerReady] runs as each viewer's link is ready. */
    private fun newBroadcaster(onListenerReady: (BluetoothVideoBroadcaster) -> Unit, onViewers: (Int) -> Unit): BluetoothVideoBroadcaster {
        lateinit var broadcaster: BluetoothVideoBroadcaster
        broadcaster = BluetoothVideoBroadcaster(
            queueCapacity = 64,
            onStatus = ::log,
            onConnectionsChanged = { count -> runOnUiThread { onViewers(count) } },
            onAllDisconnected = { runOnUiThread { onViewers(0) } },
            onFirstConnected = {},
            onPeerReady = { runOnUiThread { onListenerReady(broadcaster) } },
            onRemoteKeyFrameNeeded = { liveEncoder?.requestKeyFrame() },
            thermalStatusProvider = {
                runCatching { getSystemService(PowerManager::class.java)?.currentThermalStatus }.getOrNull() ?: 0
            },
            onLinkSample = { link, sample -> liveRate?.onSample(link, sample, System.nanoTime())?.let { liveEncoder?.updateBitrate(it) } },
            encoderAtRateFloor = { liveRate?.atRateFloor == true },
        )
        return broadcaster
    }

    /** Offers this phone's stream nearby ([capabilitySummary] 0x40 for audio only) and starts the viewer scan. */
    private fun offerStream(capabilitySummary: Int, settings: VideoSettings?) {
        val adapter = bluetoothAdapter() ?: return
        val self = runCatching { AndroidNodeIdentityStore().getOrCreate() }.getOrNull() ?: return
        liveOffer = runCatching {
            BleDiscoveryAdvertiser(
                adapter,
                rotatingOffer(DiscoveryAnnouncement(
                    self.nodeId.toByteArray().copyOf(6),
                    DiscoveryAnnouncement.FLAG_STREAM_AVAILABLE or DiscoveryAnnouncement.FLAG_RELAY_CAPABLE,
                    capabilitySummary,
                    liveStreamToken,
                    0,
                    0,
                    streamWidth = settings?.resolution?.width ?: 0,
                    streamHeight = settings?.resolution?.height ?: 0,
                    streamFps = settings?.fps ?: 0,
                )),
                ::log,
            )
        }.getOrNull()
        // The stack answers the advert's start on the main thread, so the wait for it runs on another.
        liveOffer?.let { offer -> Thread { runCatching { offer.start() }.onFailure { log("live_offer: ${it.message}") } }.apply { isDaemon = true }.start() }
        startLiveScan()
    }

    /**
     * The offer under this epoch's rotating id while rotating ids are on (RotatingStreamAnnouncements),
     * its token then the route token the viewers ask with; the fixed id otherwise.
     */
    private fun rotatingOffer(base: DiscoveryAnnouncement): DiscoveryAnnouncement {
        val offer = base.takeUnless { RotatingStreamAnnouncements.offerRotates(RotatingDiscoveryFeature.enabled, BluetoothTransportOption.BLE_L2CAP) }
            ?: runCatching {
                RotatingStreamAnnouncements.streamOffer(base, RotatingDiscovery.advertise(RotatingDiscoveryIds.ROLE_STREAM_OFFER), liveStreamToken)
            }.onFailure { log("rotating_offer: ${it.javaClass.simpleName}") }.getOrDefault(base)
        liveOfferToken = offer.streamToken
        return offer
    }

    /** The camera's picture on the camera screen before going live (CameraPreview), above the control row. */
    private fun startVideoPreview() {
        if (liveEncoder != null || livePreview != null) return
        val screen = findViewById<android.widget.FrameLayout>(R.id.cameraScreen)
        val viewfinder = ViewfinderView(this).also { screen.addView(it, 0) }
        // The camera screen is the watch screen too: its waiting text is a viewer's.
        findViewById<View>(R.id.receiverWaitingText).isVisible = false
        livePreview = CameraPreview(this, viewfinder, liveLens, nextBroadcastSettings().resolution, VideoScaleMode.FILL) { error ->
            log("live_preview: $error")
        }.also { preview -> runCatching { preview.start() }.onFailure { log("live_preview: ${it.message}") } }
        renderLiveControls(0)
    }

    /** Closes the preview of a stream that did not go live, with its viewfinder. */
    private fun closeVideoPreview() {
        livePreview?.close() ?: return
        livePreview = null
        findViewById<ViewGroup>(R.id.cameraScreen).let { screen ->
            (0 until screen.childCount).map(screen::getChildAt).filterIsInstance<ViewfinderView>().forEach(screen::removeView)
        }
        findViewById<ViewGroup>(R.id.liveControls).removeAllViews()
    }

    /**
     * Goes live with the camera: the preview's viewfinder surface passes to the encoder, which feeds
     * the broadcaster with the microphone beside it; the broadcaster dials the viewers who ask.
     */
    internal fun startVideoBroadcast() {
        if (liveEncoder != null) return
        val codec = rankEncodersAvailable().firstOrNull() ?: return
        val settings = nextBroadcastSettings()
        val preview = livePreview
        livePreview = null
        // Detached first, so closing the preview leaves the surface to the encoder.
        val surface = preview?.detachViewfinderSurface()
        preview?.close()
        liveStreamToken = StreamTokenGenerator.next()
        liveCodec = codec
        liveSettings = settings
        liveRate = LinkRateController(settings.bitRate)
        liveBroadcaster = newBroadcaster({}, { count -> renderLiveControls(count); holdLiveMicrophone(count) }).also {
            it.logicalStreamToken = liveStreamToken
            // Toggled on the preview: the viewers are told as they join.
            if (liveMedia.differsFromLive) it.setMediaState(liveMedia.record)
        }
        liveEncoder = newLiveEncoder(surface)
        holdLiveMicrophone(0)
        offerStream(VideoCodecMap.summaryBit(codec.protocolId), settings)
        advertiseTitle(liveTitle)
        ActiveVideoSessionService.start(this, true, "", true)
        renderLiveControls(0)
    }

    /**
     * The camera runs from Go live (SourceMediaPrewarm): while no one watches such a stream its
     * microphone is held, and the first viewer gets a key frame with the microphone.
     */
    private fun holdLiveMicrophone(viewers: Int) {
        if (liveEncoder == null) return
        val prewarmed = SourceMediaPrewarm.applies(DebugTunables.sourceMediaPrewarm, audioOnly = false, AutoQualityFeature.enabled, replay = false)
        if (SourceMediaPrewarm.holdMicrophone(prewarmed, viewers)) {
            liveMicrophone?.close()
            liveMicrophone = null
            return
        }
        if (liveMicrophone != null) return
        if (SourceMediaPrewarm.onFirstViewer(prewarmed, encoderRunning = true) == SourceMediaPrewarm.FirstViewer.KEY_FRAME_AND_MICROPHONE) {
            liveEncoder?.requestKeyFrame()
        }
        liveMicrophone = MicrophoneOpusEncoder(
            onPacket = { flags, ptsUs, bytes -> if (liveMedia.passesAudio(flags)) liveBroadcaster?.send(flags, ptsUs, bytes) },
            onStatus = { log("live_microphone: $it") },
            onError = { log("live_microphone_error: $it") },
        ).also { mic -> mic.startOffMain { error -> error?.let { log("live_microphone_start: ${it.javaClass.simpleName}") } } }
    }

    /**
     * The camera's encoder into the broadcaster, on the camera screen's viewfinder ([surface]: the
     * preview's); with the camera off only its codec configuration passes, as with a muted microphone.
     */
    private fun newLiveEncoder(surface: Pair<android.view.Surface, CameraViewfinderSurface>?): CameraVideoEncoder {
        val screen = findViewById<ViewGroup>(R.id.cameraScreen)
        val viewfinder = (0 until screen.childCount).map(screen::getChildAt).filterIsInstance<ViewfinderView>().firstOrNull()
            ?: ViewfinderView(this).also { screen.addView(it, 0) }
        return CameraVideoEncoder(
            this, viewfinder, liveLens, checkNotNull(liveCodec), liveSettings, 0, null,
            { flags, ptsUs, payload -> if (!liveMedia.cameraOff || flags and 1 != 0) liveBroadcaster?.send(flags, ptsUs, payload) },
            ::log,
            surface,
            rateControl = EncoderRateControl.CBR,
            scaleMode = VideoScaleMode.FILL,
            onFailure = { error -> runOnUiThread { endVideoBroadcast("live_failed: ${error.javaClass.simpleName}") } },
        ).also { it.start() }
    }

    /** Flip: the other lens, in the preview or in a new encoder for the running stream. */
    private fun flipLiveCamera() {
        liveLens = if (liveLens == CameraLens.BACK) CameraLens.FRONT else CameraLens.BACK
        if (livePreview != null) {
            closeVideoPreview()
            return startVideoPreview()
        }
        liveEncoder?.close()
        // The new encoder keeps the rate the viewers' links allow.
        liveEncoder = newLiveEncoder(null).also { encoder -> liveRate?.let { encoder.updateBitrate(it.effectiveVideoBps) } }
    }

    /** Advertises the stream's [title] in title pages beside its offer, for the browser rows nearby. */
    private fun advertiseTitle(title: String?) {
        val adapter = bluetoothAdapter() ?: return
        if (title == null || !PeerLabelFeature.titlePagesEnabled) return
        val pages = runCatching { TitleAdvertiser(adapter, liveOfferToken, title) }.getOrNull() ?: return
        liveTitlePages = pages
        // The start probes the free advertising sets and waits for the stack.
        Thread { runCatching { pages.start() }.onFailure { log("title_pages: ${it.javaClass.simpleName}") } }.start()
    }

    /** Ends the video broadcast: the viewers are told, the camera and the offer close. */
    internal fun endVideoBroadcast(reason: String) {
        closeVideoPreview()
        val encoder = liveEncoder ?: return
        log("live_end: $reason")
        liveEncoder = null
        liveRate = null
        encoder.close()
        liveMicrophone?.close()
        liveMicrophone = null
        liveTitlePages?.close()
        liveTitlePages = null
        liveOffer?.close()
        liveOffer = null
        liveBroadcaster?.let { broadcaster -> Thread { broadcaster.endStream(); broadcaster.close() }.start() }
        liveBroadcaster = null
        liveStreamToken = 0
        liveOfferToken = 0
        livePaused = false
        findViewById<ViewGroup>(R.id.cameraScreen).let { screen ->
            (0 until screen.childCount).map(screen::getChildAt).filterIsInstance<ViewfinderView>().forEach(screen::removeView)
        }
        findViewById<ViewGroup>(R.id.liveControls).removeAllViews()
        ActiveVideoSessionService.stop(this)
        showScreen(AppScreen.HOME)
    }

    /**
     * The control row of the video stream (LiveControlSlots): Mute, Camera, End in the centre (Go live
     * on the preview), Flip and Pause, each shown and enabled as the slots say; the viewer count above.
     */
    private fun renderLiveControls(viewers: Int) {
        val controls = findViewById<ViewGroup>(R.id.liveControls)
        controls.removeAllViews()
        findViewById<TextView>(R.id.broadcastStatusText).apply {
            isVisible = liveEncoder != null
            text = getString(R.string.live_viewers_count, viewers)
        }
        if (liveEncoder == null && livePreview == null) return
        val cameras = runCatching { getSystemService(android.hardware.camera2.CameraManager::class.java).cameraIdList.size }.getOrDefault(0)
        for (slot in LiveControlSlots.slots(audioOnly = false)) {
            if (!LiveControlSlots.shown(slot, liveEncoder != null, cameras, rawInput = false)) continue
            controls.addView(Button(this).apply {
                setText(
                    when (slot) {
                        LiveSlot.MUTE -> if (liveMedia.micMuted) R.string.live_control_unmute else R.string.live_control_mute
                        LiveSlot.CAMERA -> if (liveMedia.cameraOff) R.string.live_control_camera_on else R.string.live_control_camera_off
                        LiveSlot.END -> if (liveEncoder == null) R.string.audio_live_start else R.string.audio_live_notification_stop
                        LiveSlot.FLIP -> R.string.live_control_flip
                        LiveSlot.PAUSE -> if (livePaused) R.string.live_control_resume else R.string.live_control_pause
                    },
                )
                isEnabled = LiveControlSlots.enabled(slot, livePaused, liveMedia.cameraOff)
                setOnClickListener { onLiveControl(slot, viewers) }
            })
        }
    }

    /** A slot of the control row tapped: the viewers hear of Mute and Camera as the stream's media state. */
    private fun onLiveControl(slot: LiveSlot, viewers: Int) {
        when (slot) {
            LiveSlot.MUTE -> liveMedia.toggleMic().let { state -> liveBroadcaster?.setMediaState(state) }
            LiveSlot.CAMERA -> {
                liveMedia.toggleCamera().let { state -> liveBroadcaster?.setMediaState(state) }
                // Back on: the viewers need a key frame for the picture.
                if (!liveMedia.cameraOff) liveEncoder?.requestKeyFrame()
            }
            LiveSlot.FLIP -> flipLiveCamera()
            LiveSlot.PAUSE -> togglePause()
            LiveSlot.END -> when {
                liveEncoder == null -> startVideoBroadcast()
                !LiveEndConfirm.ask(viewers) -> endVideoBroadcast("user")
                else -> MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle(resources.getQuantityString(R.plurals.live_end_confirm_title, viewers, viewers))
                    .setPositiveButton(R.string.live_end_confirm_action) { _, _ -> endVideoBroadcast("user") }
                    .setNegativeButton(R.string.action_cancel, null)
                    .show()
            }
        }
        renderLiveControls(viewers)
    }

    /** The browser's rows: one a stream, its routes together, the first as [nearbyStreamPeers] orders them. */
    private var streamRows: List<StreamRouteGroup<BleL2capPeer>> = emptyList()

    private fun renderStreamBrowser() {
        streamRows = groupStreamRoutes(nearbyStreamPeers, BleL2capPeer::announcement, { true }, nearbyStreamPeers::indexOf)
        // The title from the stream's title pages, else the phone's label.
        val rows = streamRows.map { it.best }.map { peer ->
            ListRow(StreamTitles.board.title(peer.announcement.streamToken) ?: peer.label, getString(R.string.watch_title), R.drawable.ic_videocam, live = true)
        }
        findViewById<ListView>(R.id.streamList).adapter = ListRowAdapter(this, rows)
        findViewById<TextView>(R.id.streamEmptyView).apply {
            isVisible = rows.isEmpty()
            text = receiverBrowserEmptyStatus((watchRetryAtMs - android.os.SystemClock.uptimeMillis()).takeIf { it > 0 })
        }
    }

    /** Unexpected losses of the watched stream in a row, for the rejoin backoff. */
    private var watchFailures = 0

    /**
     * Joins [offer]: audio-only offers open the listen screen, the others play on the playback screen;
     * a [rejoin] after a lost link keeps the picture-age tracking's run.
     */
    internal fun joinStream(offer: BleL2capPeer, rejoin: Boolean = false) {
        val adapter = bluetoothAdapter() ?: return
        if (audioLive.canListenTo(offer.announcement)) {
            audioLive.onJoin(offer.announcement, StreamTitles.board.title(offer.announcement.streamToken) ?: offer.label)
            watching?.close()
            watchedAudioPreset = 0
            watching = audioListener().also {
                it.start(this, adapter, offer.announcement.transportOption(), offer.announcement.streamToken, preferredRecoveryParent, offer.announcement.rotating)
            }
            watchedOffer = offer
            ActiveVideoSessionService.start(
                this, false, getString(R.string.audio_live_notification_listening), false, audioLive = AudioLiveServiceMode.LISTEN,
            )
            startLiveScan()
            return
        }
        val surface = findViewById<android.view.SurfaceView>(R.id.preview).holder.surface
        val waiting = findViewById<TextView>(R.id.receiverWaitingText)
        showScreen(AppScreen.PLAYBACK)
        // Another stream starts with no outage behind it.
        if (!rejoin) {
            watchRecovery.reset()
            renderWatchRecovery()
            waiting.setText(R.string.watch_connecting)
        }
        waiting.isVisible = true
        renderWatchControls(null)
        // Cleared first, so the old receiver's stop is not taken for a lost link.
        watching?.let { old -> watching = null; old.close() }
        watchedOffer = offer
        if (!rejoin) frameAge.startViewing(FeatureCatalog.isEnabled(ViewerFeatures.frameAge.id))
        var ended = false
        var joined = false
        val target = LogicalStreamTarget.from(offer.announcement)
        lateinit var receiver: AndroidVideoReceiver
        receiver = AndroidVideoReceiver(
            surface,
            // While recovering, the waiting text keeps the outage's notice; a receiver no longer watched or ended keeps its notice.
            onStatus = { line -> runOnUiThread { if (watching === receiver && !ended && !frameAge.interceptOverlay(line) && !watchRecovery.recovering) waiting.text = line } },
            onHeader = {
                runOnUiThread {
                    joined = true
                    joinRetry.onJoined(target)
                    joinRetry.cancel()
                    frameAge.onLinkStarted()
                    renderWatchModeration(receiver, offer)
                }
            },
            onFirstPicture = { runOnUiThread(::onWatchPicture) },
            onFramePresented = { runOnUiThread(frameAge::onFramePresented) },
            onMediaState = { state -> runOnUiThread { ended = ended || state == StreamLifecycleState.ENDED; onWatchedState(state) } },
            onStopped = {
                runOnUiThread {
                    if (watching === receiver) watchedOffer = null
                    frameAge.onLinkLost()
                    if (watching !== receiver || ended || isFinishing) return@runOnUiThread ActiveVideoSessionService.stop(this)
                    // A receiver that never reached a broadcaster: the join failed.
                    if (!joined) return@runOnUiThread joinFailed(offer)
                    // A lost link rejoins the same stream after MainActivity's backoff.
                    onWatchLost(offer, receiver.routeWithdrawn)
                    val delayMs = unexpectedLossRetryDelayMs(++watchFailures)
                    watchRetryAtMs = android.os.SystemClock.uptimeMillis() + delayMs
                    waiting.postDelayed({ if (watching === receiver) joinStream(offer, rejoin = true) }, delayMs)
                }
            },
        )
        watching = receiver.also {
            it.start(this, adapter, offer.announcement.transportOption(), offer.announcement.streamToken, preferredRecoveryParent, offer.announcement.rotating)
        }
        ActiveVideoSessionService.start(this, false, getString(R.string.watch_title), false)
        // The join wait: no broadcaster by its end, the join fails.
        val wait = ReceiverJoinWait(android.os.SystemClock.elapsedRealtime())
        waiting.postDelayed({ if (watching === receiver && !joined) joinFailed(offer) }, wait.remainingMs(android.os.SystemClock.elapsedRealtime()))
        startLiveScan()
    }

    /** The failed join to retry, on its own once or on Try again, when its stream is listed. */
    private val joinRetry = StreamJoinRetry<LogicalStreamTarget>()

    /** A join that reached no broadcaster: "Couldn't join …" with Try again; one retry on its own. */
    private fun joinFailed(offer: BleL2capPeer) {
        watching?.let { old -> watching = null; old.close() }
        watchedOffer = null
        frameAge.stop()
        ActiveVideoSessionService.stop(this)
        val target = LogicalStreamTarget.from(offer.announcement)
        joinRetry.onJoinFailed(target, android.os.SystemClock.elapsedRealtime())
        findViewById<TextView>(R.id.receiverWaitingText).apply {
            text = StreamJoinRetry.failureMessage(offer.advertisedName)
            isVisible = true
        }
        renderWatchControls {
            joinRetry.onTryAgain(target, android.os.SystemClock.elapsedRealtime())
            if (!retryJoin()) joinStream(offer)
        }
        retryJoin()
    }

    /** Joins the stream a failed join waits to retry, once it is listed; false while it is not. */
    private fun retryJoin(): Boolean {
        val route = joinRetry.take(android.os.SystemClock.elapsedRealtime(), nearbyStreamPeers) { target, peer ->
            target.matches(peer.announcement)
        } ?: return false
        joinStream(route)
        return true
    }

    /** The watch screen's controls: Leave, and Try again after a failed join ([tryAgain]). */
    private fun renderWatchControls(tryAgain: (() -> Unit)?) {
        val controls = findViewById<ViewGroup>(R.id.liveControls)
        controls.removeAllViews()
        if (tryAgain != null) {
            controls.addView(Button(this).apply {
                setText(R.string.stream_join_try_again)
                setOnClickListener { tryAgain() }
            })
        }
        controls.addView(Button(this).apply {
            setText(R.string.audio_live_listen_stop)
            setOnClickListener { leaveWatching() }
        })
    }

    /** Leaves the watched stream: its receiver, relay and session stop, and the browser shows. */
    internal fun leaveWatching() {
        watching?.let { old -> watching = null; old.close() }
        watchedOffer = null
        joinRetry.cancel()
        frameAge.stop()
        findViewById<ViewGroup>(R.id.liveControls).removeAllViews()
        ActiveVideoSessionService.stop(this)
        showScreen(AppScreen.RECEIVER_BROWSER)
        renderStreamBrowser()
    }

    /** The watched stream's outages: the recovery cover and its notice, held a while after a repeated one. */
    private val watchRecovery = ReceiverRecoveryNoticePolicy { ReceiverRecoveryNoticePolicy.REPEAT_HOLD_MS }
    private val watchRecoveryTick = Runnable { renderWatchRecovery() }

    /** When the pending rejoin of a lost stream runs (uptime), for the browser's empty text. */
    private var watchRetryAtMs = 0L

    /**
     * The watched stream's link is lost: the recovery cover, then its notice fading in, the
     * capacity notice that fits the route when the parent [withdrawn] it.
     */
    internal fun onWatchLost(offer: BleL2capPeer, withdrawn: Boolean) {
        findViewById<TextView>(R.id.receiverWaitingText).text =
            if (withdrawn) streamCapacityWithdrawalNotice(offer.announcement.routeCost) else getString(R.string.watch_reconnecting)
        watchRecovery.update(true, android.os.SystemClock.uptimeMillis())
        renderWatchRecovery()
    }

    /** A picture of the watched stream is up: the outage ends, its cover held on after a repeated one. */
    internal fun onWatchPicture() {
        watchFailures = 0
        watchRecovery.update(false, android.os.SystemClock.uptimeMillis())
        renderWatchRecovery()
    }

    private fun renderWatchRecovery() {
        val now = android.os.SystemClock.uptimeMillis()
        val cover = findViewById<View>(R.id.receiverWaitingOverlay)
        cover.isVisible = watchRecovery.coverHeld(now)
        findViewById<View>(R.id.receiverWaitingText).apply {
            isVisible = watchRecovery.recovering
            alpha = if (watchRecovery.recovering) watchRecovery.noticeAlpha(now) else 1f
        }
        cover.removeCallbacks(watchRecoveryTick)
        if (cover.isVisible) cover.postDelayed(watchRecoveryTick, RECOVERY_TICK_MS)
    }

    /** Block (and Report) on the watch screen, once the source is known by its identity (StreamModerationPolicy). */
    private fun renderWatchModeration(receiver: AndroidVideoReceiver, offer: BleL2capPeer) {
        // Beside Leave.
        renderWatchControls(null)
        val controls = findViewById<ViewGroup>(R.id.liveControls)
        val source = receiver.sourceFingerprint
        if (!StreamModerationPolicy.canModerateIdentity(receiver.sourceNode != null, source != null) || source == null) return
        controls.addView(Button(this).apply {
            setText(R.string.audio_live_listen_block)
            setOnClickListener {
                CallBlockingUi.confirmBlock(this@MainActivity, source, offer.label) {
                    // Blocked or reported: the stream is hidden and left.
                    PersonPolicy.hideStream(offer.announcement)
                    refreshNearbyStreamPeers()
                    leaveWatching()
                }
            }
        })
    }

    /** The watch screen's stale-picture overlay and badge, ticking while the playback screen shows. */
    internal val frameAge by lazy {
        val badge = findViewById<TextView>(R.id.viewerStaleBadge)
        lateinit var controller: ViewerFrameAgeController
        controller = ViewerFrameAgeController(
            android.os.Handler(mainLooper),
            ViewerFrameAgeController.Views(
                findViewById(R.id.viewerStaleScrim), badge, findViewById(R.id.viewerStaleProgress),
                findViewById(R.id.viewerStaleTitle), findViewById(R.id.viewerStaleDetail),
                findViewById(R.id.viewerStaleNote), findViewById(R.id.viewerFrameAgeLabel),
            ),
            object : ViewerFrameAgeController.Texts {
                override fun pictureStalled() = getString(R.string.viewer_picture_stalled)
                override fun signalLost() = getString(R.string.viewer_signal_lost)
                override fun lastPicture(age: String) = getString(R.string.viewer_last_picture, age)
                override fun lastUpdate(age: String) = getString(R.string.viewer_last_update, age)
                override fun chipStalled() = getString(R.string.watch_status_stalled)
                override fun chipSignalLost() = getString(R.string.watch_status_signal_lost)
            },
            isWatchScreen = { currentScreen == AppScreen.PLAYBACK },
            isForeground = { lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) },
            onStateChanged = { badge.text = controller.chipText() },
            hideLegacyOverlay = { findViewById<View>(R.id.receiverWaitingText).isVisible = false },
            // The main looper's clock, which the overlay's ticks run on.
            clockNs = { android.os.SystemClock.uptimeMillis() * 1_000_000L },
        )
        controller
    }

    /** A watched stream's state: the picture-age tracking follows pause, resume and end. */
    internal fun onWatchedState(state: StreamLifecycleState) {
        when (state) {
            StreamLifecycleState.PAUSED -> frameAge.onPaused()
            StreamLifecycleState.ENDED -> frameAge.onEnded()
            else -> frameAge.onResumed()
        }
        // The broadcaster ended the stream: say so over the last picture, with Leave.
        if (state == StreamLifecycleState.ENDED) {
            findViewById<TextView>(R.id.receiverWaitingText).apply {
                setText(R.string.audio_live_listen_state_ended)
                isVisible = true
            }
            renderWatchControls(null)
        }
        // The source's microphone and camera, as the stream's state says (the live media state feature).
        val notice = ViewerMediaNotice.of(state).takeIf { FeatureCatalog.isEnabled(ViewerFeatures.liveMediaState.id) }
        findViewById<TextView>(R.id.liveMediaStateChip).apply {
            isVisible = notice?.any == true
            text = when {
                notice == null || !notice.any -> ""
                notice.micMuted && notice.cameraOff -> getString(R.string.watch_state_muted_camera_off)
                notice.micMuted -> getString(R.string.watch_state_muted)
                else -> getString(R.string.watch_state_camera_off)
            }
        }
    }

    /** The receiver of an audio-only stream, reporting to the listen screen. */
    internal fun audioListener() = AndroidVideoReceiver(
        findViewById<android.view.SurfaceView>(R.id.preview).holder.surface,
        onStatus = ::log,
        onHeader = { header ->
            runOnUiThread {
                watchedAudioPreset = header.audioLivePreset
                audioLive.onListenFormat(header)
                audioLive.onListenActive(true)
            }
        },
        onMediaState = { state -> runOnUiThread { audioLive.onListenState(state) } },
        onStopped = { runOnUiThread { audioLive.onListenLinkLost(false) } },
    )

    override val preferences: SharedPreferences get() = prefs

    override fun namesAndTitlesOn(): Boolean = namesAndTitles

    override fun hasMicrophonePermission(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    override fun requestMicrophonePermission(onGranted: () -> Unit) {
        pendingMicrophoneGrant = onGranted
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE)
    }

    private var pendingMicrophoneGrant: (() -> Unit)? = null

    /** A route's cost counts the relays between this phone and the source. */
    override fun relayCount(routeCost: Int): Int = routeCost

    override fun showVideoGoLive() {
        // The one-time disclosure comes first; confirming it goes live.
        if (LiveDisclosure.needed(prefs.getBoolean(LiveDisclosure.PREF_VIDEO, false))) {
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.video_live_disclosure_message)
                .setPositiveButton(R.string.video_live_disclosure_confirm) { _, _ ->
                    prefs.edit().putBoolean(LiveDisclosure.PREF_VIDEO, true).apply()
                    showVideoGoLive()
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
            return
        }
        // Going live with video needs the camera and microphone grants beside the Bluetooth ones.
        val missing = RuntimePermissionPlan.required(Build.VERSION.SDK_INT, capturesMedia = true, needsCamera = true, needsBleAccess = true)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) return requestPermissions(missing.toTypedArray(), REQUEST_LIVE_MEDIA)
        // Then the title, then the camera's preview; its Go live starts the stream.
        chooseStreamTitle(null) { title ->
            liveTitle = title
            liveMedia.reset()
            showScreen(AppScreen.CAMERA)
            startVideoPreview()
        }
    }

    /**
     * The stream title chooser (StreamTitleChoice) over the [typed] title, else the saved one:
     * Save saves the field's title and goes live with it, Skip goes live untitled, Cancel stays
     * ([onCancel]). Without names and titles the stream goes live untitled at once.
     */
    private fun chooseStreamTitle(typed: String?, onCancel: () -> Unit = {}, onLive: (String?) -> Unit) {
        if (!namesAndTitles) return onLive(null)
        val field = EditText(this).apply {
            setHint(R.string.stream_title_hint)
            setText(typed ?: prefs.getString(PREF_STREAM_TITLE, null))
        }
        fun answer(action: StreamTitleChoice.Action) {
            val text = field.text.toString()
            if (action == StreamTitleChoice.Action.SAVE) {
                // A title that is not a valid label saves nothing.
                val title = text.trim().takeIf { it.isNotEmpty() }
                    ?.let { runCatching { LabelText.normalize(LabelKind.STREAM_TITLE, it) }.getOrNull() }
                prefs.edit().putString(PREF_STREAM_TITLE, title).apply()
            }
            val saved = prefs.getString(PREF_STREAM_TITLE, null)
            // What the audio screen's title field starts with next time.
            PeerLabelFeature.localStreamTitle = StreamTitleChoice.draftAfter(action, text, saved)
            if (StreamTitleChoice.goesLive(action)) onLive(StreamTitleChoice.streamTitle(action, saved)) else onCancel()
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.stream_title_prompt)
            .setView(field)
            .setPositiveButton(R.string.action_save) { _, _ -> answer(StreamTitleChoice.Action.SAVE) }
            .setNeutralButton(R.string.action_skip) { _, _ -> answer(StreamTitleChoice.Action.SKIP) }
            .setNegativeButton(R.string.action_cancel) { _, _ -> answer(StreamTitleChoice.Action.CANCEL) }
            .setOnCancelListener { answer(StreamTitleChoice.Action.CANCEL) }
            .show()
    }

    /** The audio source is ready: the title chooser, then offer the stream nearby and dial the listeners who ask for it. */
    override fun armAudioBroadcast(title: String?) = chooseStreamTitle(title, { stopBroadcast("Stopped.") }) { chosen ->
        liveStreamToken = StreamTokenGenerator.next()
        liveBroadcaster = newBroadcaster(audioLive::onListenerReady) { count ->
            audioLive.onListenersChanged(count)
            if (count == 0) audioLive.onAllListenersGone()
        }.also { it.logicalStreamToken = liveStreamToken }
        offerStream(0x40, null)
        advertiseTitle(chosen)
        // The source keeps the microphone only if the service's start settles on the microphone type.
        ActiveVideoSessionService.typesSettled = { types -> if (audioLive.mode) audioLive.onForegroundTypes(types) }
        ActiveVideoSessionService.start(
            this, false, getString(R.string.audio_live_notification_broadcasting), true,
            audioLive = AudioLiveServiceMode.BROADCAST,
        )
    }

    override fun enterAudioBroadcastScreen() = showScreen(AppScreen.HOME)

    override fun leaveToLive() = showScreen(AppScreen.HOME)

    /** Ends the audio broadcast: the offer, the listeners' links and the session service go. */
    override fun stopBroadcast(message: String) {
        liveTitlePages?.close()
        liveTitlePages = null
        liveOffer?.close()
        liveOffer = null
        liveBroadcaster?.let { broadcaster -> Thread { broadcaster.endStream(); broadcaster.close() }.start() }
        liveBroadcaster = null
        liveStreamToken = 0
        liveOfferToken = 0
        livePaused = false
        ActiveVideoSessionService.typesSettled = null
        ActiveVideoSessionService.stop(this)
        audioLive.onStopped(message)
    }

    override fun leaveListening() {
        watching?.close()
        watching = null
        watchedOffer = null
        audioLive.endListening()
        ActiveVideoSessionService.stop(this)
        showScreen(AppScreen.RECEIVER_BROWSER)
    }

    override fun debugReferenceAudioFile(): File? =
        File(getExternalFilesDir(null), "audio_live_reference.wav").takeIf { it.isFile }

    override fun togglePause() {
        livePaused = !livePaused
        // Pausing clears camera-off (LiveMediaState): the state stored while paused goes out on resuming.
        if (livePaused) liveMedia.onPaused()
        liveBroadcaster?.let { if (livePaused) it.pauseStream() else it.resumeStream() }
        liveBroadcaster?.setMediaState(liveMedia.record)
        audioLive.onPauseChanged(livePaused)
    }

    override fun streamPaused(): Boolean = livePaused

    override fun switchToVideo() {
        stopBroadcast("Stopped.")
        showVideoGoLive()
    }

    override fun setReceiverMuted(muted: Boolean) {
        getSystemService(android.media.AudioManager::class.java)
            ?.adjustStreamVolume(
                android.media.AudioManager.STREAM_MUSIC,
                if (muted) android.media.AudioManager.ADJUST_MUTE else android.media.AudioManager.ADJUST_UNMUTE,
                0,
            )
    }

    /**
     * The encoders this phone can use, in the order the automatic choice tries them for [mode]
     * (policy-excluded encoders last or left out), for the codec picker and the automatic choice.
     */
    internal fun rankEncodersAvailable(
        mode: CodecChoiceMode = CodecChoiceMode.STREAM,
        session: CodecSession? = null,
    ): List<VideoCodec> = VideoCodecChoice.automatic(
        VideoCodec.availableEncoders(),
        mode,
        VideoCodecSwitches.current(),
        session,
        reference(MainActivityPolicyExcluded(VideoCodecChoice)),
    )

    // ==== Calls ==================================================================================

    /**
     * Holds one call encoder prepared ahead of a video call (a debug switch, DebugTunables.callPrewarm);
     * the call takes it when its key still matches.
     */
    internal val privateCallPrewarm = CallEncoderPrewarm<CallPrewarmKey, CameraVideoEncoder>(
        run = { task -> Thread(task, "call-prewarm").apply { isDaemon = true }.start() },
        nowMs = reference(MainActivityPrewarmClock),
        log = { log(it) },
        prepare = reference(MainActivityPrewarmPrepare),
        release = reference(MainActivityPrewarmRelease),
    )

    /**
     * A video call was offered with [key]: with prewarm on, its encoder is built and prepared now on
     * [viewfinder], holding its first packets until the call takes it. False when nothing was started.
     */
    internal fun prewarmPrivateCallEncoderOffered(key: CallPrewarmKey, viewfinder: ViewfinderView): Boolean {
        if (!DebugTunables.callPrewarm) return false
        return privateCallPrewarm.offer(key) { sink ->
            CameraVideoEncoder(
                context = this,
                viewfinder = viewfinder,
                cameraLens = key.lens,
                videoCodec = key.codec,
                settings = key.settings,
                referenceFrameLimit = 0,
                debugTraceSessionName = null,
                onPacket = reference(MainActivityPrewarmOnPacket(sink)),
                onStatus = { log("call_prewarm_status: $it") },
                rateControl = key.rateControl,
                scaleMode = key.scaleMode,
                onFailure = reference(MainActivityPrewarmOnFailure(sink)),
                debugRawInputFile = key.rawInput?.let(::File),
                gpuScale = key.gpuScale,
            )
        }
    }

    /** The call being dialled from this screen, or null when not dialling. */
    internal var outgoingDial: OwnDial? = null

    private var intercomUi: IntercomCallUi? = null

    /** Whether the call microphone is muted, as push-to-talk last left it. */
    internal var privateCallMuted = false
        private set

    private fun bindCalls() {
        intercomUi = IntercomCallUi(
            findViewById(R.id.callVoicePanel),
            findViewById(R.id.callVoicePeerText),
            findViewById(R.id.callVoiceTypeText),
            findViewById<Chronometer>(R.id.callVoiceTimer),
            findViewById(R.id.callPushToTalkButton),
            reference(MainActivityPushToTalk(this)),
        )
        bindCallScreen()
    }

    /** The dial in progress for DialCollision: null while this phone is not calling anyone. */
    fun currentOwnDial(): OwnDial? = outgoingDial

    /**
     * A push-to-talk press ([pressed]) or release from [source] ("touch", "accessibility"):
     * true when the call's push-to-talk took it (the microphone opens while held).
     */
    fun onPrivateCallPushToTalk(pressed: Boolean, source: String): Boolean {
        val ui = intercomUi ?: return false
        val state = ui.pushToTalk ?: return false
        val result = if (pressed) state.press() else state.release()
        if (!result.accepted) return false
        result.mutedChange?.let { muted ->
            privateCallMuted = muted
            privateCall?.let { call -> callWork.execute { call.setMicrophoneMuted(muted) } }
        }
        ui.playCue(pressed)
        ui.updatePushToTalkButton()
        log("ptt: pressed=$pressed | source=$source | muted=${state.muted}")
        return true
    }

    /** The phase of the private call on this screen, or null when there is none. */
    internal var privateCallPhase: PrivateCallPhase? = null

    /**
     * The call notification's action delivered to this screen (Answer comes as an activity intent).
     * Only an action carrying this process's token counts, and only in a phase where it applies.
     */
    private fun onCallNotificationAction(action: String, token: String?) {
        if (!CallNotificationActions.isAuthentic(action, token)) {
            log("call_notification: action=$action | refused=token")
            return
        }
        val command = CallNotificationActions.commandFor(action, privateCallPhase)
        log("call_notification: action=$action | phase=$privateCallPhase | command=$command")
        when (command) {
            CallNotificationCommand.ACCEPT -> answerIncomingCall()
            CallNotificationCommand.DECLINE, CallNotificationCommand.CANCEL, CallNotificationCommand.HANG_UP ->
                endPrivateCall()
            CallNotificationCommand.IGNORE -> Unit
        }
    }

    /** Decline, cancel and hang up from the notification come as a broadcast to this package. */
    private val callNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getStringExtra(CallNotificationActions.EXTRA_ACTION) ?: return
            onCallNotificationAction(action, intent.getStringExtra(CallNotificationActions.EXTRA_TOKEN))
        }
    }

    /** Ends the private call on this screen: the call screen gives way to the Calls tab. */
    internal fun endPrivateCall() {
        val phase = privateCallPhase ?: return
        if (phase == PrivateCallPhase.ENDED) return
        // The engine cancels, declines or hangs up as its phase asks; its end comes to onCallEnded.
        privateCall?.let { call -> callWork.execute { call.hangUp() } }
        privateCallPhase = PrivateCallPhase.ENDED
        intercomUi?.reset()
        if (currentScreen == AppScreen.CALL) showTab(MainTab.CALLS)
        updateRecentCalls()
    }

    /** Answers the ringing call: the call screen opens and the call moves on to its media. */
    internal fun answerIncomingCall() {
        if (privateCallPhase != PrivateCallPhase.INCOMING_RINGING) return
        privateCallPhase = PrivateCallPhase.NEGOTIATING_MEDIA
        privateCall?.let { call -> callWork.execute { call.answer() } }
        showScreen(AppScreen.CALL)
    }

    /** The device facts the relayed-calls helper loop decides from. */
    fun relayedCallsDeviceState(): HelperDeviceState {
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val power = getSystemService(PowerManager::class.java)
        val ready = readiness() == HomeReadiness.READY
        return HelperDeviceState(
            bluetoothReady = ready,
            callReady = ready && CallReachabilityFeature.enabled,
            // Calls are relayed over the links the CoC listener takes (BLE L2CAP), never Classic.
            transport = BluetoothTransportOption.BLE_L2CAP,
            batteryPercent = if (level >= 0 && scale > 0) level * 100 / scale else -1,
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
            batterySaver = power?.isPowerSaveMode == true,
            thermalSevere = (power?.currentThermalStatus ?: 0) >= PowerManager.THERMAL_STATUS_SEVERE,
            ownActivity = currentScreen == AppScreen.CALL || currentScreen == AppScreen.CAMERA ||
                currentScreen == AppScreen.PLAYBACK,
            screenOn = power?.isInteractive == true,
            rotatingIdsOn = RotatingDiscoveryFeature.enabled,
        )
    }

    /** The relayed-calls duty (route tables, helper scan and advertising), while the feature is on. */
    internal var relayedCalls: RelayedCallsController? = null
        private set

    /** The calls this phone relays for others now; the relay notification's Stop ends them. */
    private val callRelays = java.util.concurrent.CopyOnWriteArrayList<BluetoothPrivateCallRelay>()

    private val relayStopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!RelayedCallsNotification.isAuthentic(intent.getStringExtra(RelayedCallsNotification.EXTRA_TOKEN))) return
            log("relay_stop: relays=${callRelays.size}")
            callRelays.forEach { it.close() }
        }
    }

    /** Whether this phone relays calls for others now, and for how many. */
    internal var relayNotification: Pair<Boolean, Int> = false to 0
        private set

    /** Whether the session service runs only because this phone relays calls. */
    private var sessionForRelay = false

    /**
     * Shows or hides the "relaying calls" state of the session notification, with its Stop action:
     * relaying keeps the session service in the foreground while [sessions] calls pass through.
     */
    fun updateRelayNotification(active: Boolean, sessions: Int) {
        val wasActive = relayNotification.first
        relayNotification = active to sessions
        log("relay_notification: active=$active | sessions=$sessions")
        runCatching {
            when {
                active -> {
                    // A session already running for a call or live keeps running; only one started
                    // here for relaying is stopped when the relaying ends.
                    if (!wasActive) sessionForRelay = ActiveVideoSessionService.heldTypes == 0
                    ActiveVideoSessionService.start(
                        this,
                        usesCamera = false,
                        statusText = getString(R.string.relay_helping_text, sessions),
                        usesMicrophone = false,
                        relayStop = true,
                    )
                }
                wasActive && sessionForRelay -> {
                    sessionForRelay = false
                    if (!callAnswered || privateCall == null) ActiveVideoSessionService.stop(this)
                }
            }
        }.onFailure { log("relay_notification: session ${it.javaClass.simpleName}") }
    }

    // ---- The private call engine on this screen ----

    /** The private call on this screen (dialled, ringing or connected), or null. */
    @Volatile internal var privateCall: AndroidPrivateVideoCall? = null
        private set

    /** Link writes and hang-up waits run here, never on the main thread. */
    private val callWork = java.util.concurrent.Executors.newSingleThreadExecutor { task ->
        Thread(task, "call-work").apply { isDaemon = true }
    }
    private val callHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private val peopleSession = NearbyPeopleSession()
    private lateinit var peopleAdapter: PeopleAdapter
    private var callRinger: CallRinger? = null
    private var callLockScreen: CallLockScreen? = null
    private var callServer: android.bluetooth.BluetoothServerSocket? = null
    private var callCocServer: java.io.Closeable? = null
    private var callPeerLabel = ""
    private var callIncoming = false
    /** Who is calling, as the call gate saw them (the call's end-to-end fingerprint). */
    private var callCaller: IncomingCaller? = null
    private var callAnswered = false
    private var callAudio: PrivateCallAudioSession? = null
    private var callMicrophone: MicrophoneOpusEncoder? = null
    /** The peer's media (Opus audio and video) from its stream header on. */
    @Volatile private var callMedia: PrivateCallMediaReceiver? = null
    @Volatile private var callTransport = BluetoothTransportOption.CLASSIC_RFCOMM
    private var callScreenUi: CallScreenController? = null
    private var callCamera: CameraVideoEncoder? = null
    private var callLens = CameraLens.FRONT
    private var callProximity: CallProximityCameraPause? = null
    /** Whether the user wants this phone's camera in the call (the camera button). */
    private var callCameraOn = false
    /** Whether the camera runs now, as the peer was last told (the ear pauses it). */
    private var callCameraLive = false
    /** During video the call's controls fade after a quiet spell. */
    private var callChrome: CallChromeAutoHide? = null
    /** The peer's transport and short id, for the call's details. */
    private var callPeerSubtitle = ""
    /** The peer's camera as its last signal said (null before any). */
    private var callRemoteCamera: Boolean? = null

    private fun bindCallScreen() {
        peopleAdapter = PeopleAdapter(this, ::dialPerson)
        findViewById<android.widget.ListView>(R.id.callPeerList).apply {
            adapter = peopleAdapter
            emptyView = this@MainActivity.findViewById(R.id.callEmptyView)
        }
        // A phone paired while the Calls tab is open shows at once.
        ContextCompat.registerReceiver(
            this, bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        findViewById<View>(R.id.acceptCallButton).setOnClickListener { answerIncomingCall() }
        findViewById<View>(R.id.declineCallButton).setOnClickListener {
            endPrivateCall()
            CallBlockingUi.offerBlockUnknownAfterDecline(this)
        }
        findViewById<View>(R.id.declineAndBlockButton).setOnClickListener {
            endPrivateCall()
            CallBlockingUi.afterDeclineAndBlock(this, callCaller)
        }
        findViewById<View>(R.id.declineAndReportButton).setOnClickListener {
            endPrivateCall()
            CallBlockingUi.report(this, callCaller?.fingerprint)
        }
        findViewById<View>(R.id.endCallButton).setOnClickListener { endPrivateCall() }
        findViewById<View>(R.id.callMuteButton).setOnClickListener { setCallMuted(!privateCallMuted) }
        findViewById<View>(R.id.callSpeakerButton).setOnClickListener {
            val audio = callAudio ?: return@setOnClickListener
            CallOutputSheet.show(this, audio.outputOptions(), audio.output) { option ->
                audio.selectOutput(option)
                showCallOutput(audio.output)
            }
        }
        callScreenUi = CallScreenController(
            findViewById(R.id.callScreen), findViewById(R.id.callRemoteContainer), findViewById(R.id.callRemoteCameraOff),
            findViewById(R.id.callRemoteStateText), findViewById(R.id.callLocalContainer), findViewById(R.id.callLocalViewfinder),
            findViewById(R.id.callLocalRawPreview), findViewById(R.id.callTopBar), findViewById(R.id.callInfoButton),
            findViewById(R.id.callProfileText), listOf(findViewById(R.id.activeCallControls), findViewById(R.id.endCallButton)),
        )
        // A tap on the video brings the faded controls back (or, shown, toggles the details).
        val chrome = CallChromeAutoHide(
            { listOf(R.id.callTopBar, R.id.callPartyPanel, R.id.activeCallControls, R.id.endCallButton).map { findViewById<View>(it) } },
            detailsShown = { findViewById<View>(R.id.callProfileText).isVisible },
            toggleDetails = { findViewById<View>(R.id.callInfoButton).performClick() },
        )
        callChrome = chrome
        findViewById<View>(R.id.callScreen).setOnClickListener { chrome.toggle() }
        findViewById<View>(R.id.callCameraButton).setOnClickListener { toggleCallCamera() }
        findViewById<View>(R.id.callSwitchCameraButton).setOnClickListener {
            callLens = if (callLens == CameraLens.FRONT) CameraLens.BACK else CameraLens.FRONT
            privateCall?.takeIf { callCamera != null }?.let { stopCallCamera(); startCallCamera(it) }
        }
        // Held to the ear on the earpiece, the camera pauses (and resumes when taken away).
        callProximity = CallProximityCameraPause(this) { applyCallCamera() }
        callRinger = CallRinger(this)
        callLockScreen = CallLockScreen(this).also { lock ->
            // Unlocking shows the caller's name that the lock screen masked.
            lock.watchLockState { showCallPeerName() }
        }
        syncRelayedCalls()
        listenForCalls()
    }

    /** Starts the relayed-calls duty while the feature is on, and stops it once the switch turns it off. */
    private fun syncRelayedCalls() {
        if (RelayedCallsFeature.enabled == (relayedCalls != null)) return
        relayedCalls?.stop()
        relayedCalls = if (!RelayedCallsFeature.enabled) null else runCatching {
            RelayedCallsController(::bluetoothAdapter, reference(RelayedCallsDeviceState(this)), reference(RelayedCallsUpdateRelayNotification(this)), {}, { false })
        }.onFailure { log("relayed_calls: ${it.javaClass.simpleName}") }.getOrNull()?.also { it.start() }
    }

    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (currentScreen == AppScreen.CALL_BROWSER) refreshNearbyPeople()
        }
    }

    /** The Calls tab's people: the classic destinations this phone can call, in a stable order. */
    internal fun refreshNearbyPeople() {
        val people = refreshClassicDestinations().map { device ->
            PeopleItem.Person(
                key = device.address,
                name = runCatching { device.name }.getOrNull().orEmpty().ifBlank { getString(R.string.people_someone_nearby) },
                reach = getString(R.string.people_reach_nearby),
                relayed = false,
                avatarColor = identityColor(device.address),
                showVoice = intercomFeatures.voiceCalls,
            )
        }
        // People out of reach whom a phone in between can relay a call to (relayed calls): contacts only,
        // unless routed strangers are listed too.
        val contacts by lazy { SecurityUiBackend.current.contacts(this).map { it.prefixHex }.toSet() }
        relayedPeople = RelayedCallsRuntime.relayedPeers(BluetoothTransportOption.BLE_L2CAP)
            .associateBy { requireNotNull(it.relayRoute).target.prefixHex() }
            .filterKeys { RelayedCallsFeature.showsRoutedRow(it in contacts) }
        val relayed = relayedPeople.keys.map { key ->
            PeopleItem.Person(
                key, getString(R.string.people_someone_nearby), getString(R.string.people_reach_relayed), true,
                identityColor(key), intercomFeatures.voiceCalls,
            )
        }
        peopleAdapter.submit(peopleSession.rows(people + relayed, contactKeys = emptySet()))
        // Messages are exchanged with the phones on this screen when the auto-sync scheduler says so.
        if (messagesOn) classicDestinations.forEach { device ->
            StoreForwardLink.autoSync(this, device.address, callActive = privateCall != null) {
                ClassicSockets.create(device, ClassicRole.PRIVATE_CALL).also { it.connect() }
            }
        }
    }

    /** The Calls tab's relayed people by their node prefix, with the route to each. */
    private var relayedPeople: Map<String, BleL2capPeer> = emptyMap()

    /**
     * Dials [peer], out of reach, through the first phone on its relay route (BLE L2CAP): the
     * secure link to that phone, the relay setup (RelaySetupExchange) and then the call's
     * end-to-end handshake across the relays.
     */
    private fun dialThroughRelay(
        peer: BleL2capPeer,
        video: Boolean,
        candidates: RelayCandidates = RelayCandidates(peer.relayRoute, android.os.SystemClock.elapsedRealtime()),
    ) {
        val route = peer.relayRoute ?: return
        val transport = BluetoothTransportOption.BLE_L2CAP
        callWork.execute {
            var control: BleL2capControlConnection? = null
            var ready = false
            runCatching {
                val socket = BleCocClient.connect(this, peer.device, { log("call_relay_dial: $it") }, BlePhyPreference.TWO_M, "caller") { control = it }
                val connection = java.io.Closeable { runCatching { socket.close() }; control?.close() }
                runCatching {
                    if (!socket.isConnected) socket.connect()
                    val identity = AndroidNodeIdentityStore().getOrCreate()
                    val capabilities = LocalNodeCapabilities.forTransport(transport)
                    val link = SecureBluetoothHandshake.initiate(socket.inputStream, socket.mediaOutputStream(false), identity, capabilities)
                    val relays = route.seek?.let { seekThroughHelper(link, route, it, capabilities) { connection.close() } }
                        ?: RelaySetupExchange.requestRoute(link, route, RelayedCalls.SETUP_DEADLINE_MS) { connection.close() }
                    ready = true
                    placePrivateCall(link, EndToEndVideoHandshake.initiate(link, identity, capabilities), connection, "", video, transport, relays)
                }.onFailure { connection.close() }.getOrThrow()
            }.onFailure { error ->
                route.seek?.attempt?.finish(false)
                // A route that failed before Ready is skipped for a while; the next helper toward them may be tried.
                if (!ready) relayedCalls?.routeOutcome(route, false, (error as? RelaySetupFailedException)?.reason)
                val next = RelayedCallsRuntime.peerFor(route.target, transport, route.rotating)
                val nextRoute = next?.relayRoute
                val elapsedMs = android.os.SystemClock.elapsedRealtime() - candidates.startedMs
                if (nextRoute != null && RelayCandidatePolicy.acceptable(route, nextRoute, candidates.triedHelpers) &&
                    RelayCandidatePolicy.mayTryNext(DebugTunables.relayedCandidates, candidates.attempts, elapsedMs, ready, !isFinishing)
                ) {
                    candidates.tried(nextRoute.helperPrefix)
                    log(RelayCandidatePolicy.nextLine(candidates.attempts, nextRoute, elapsedMs, error, BuildConfig.DEBUG))
                    return@onFailure dialThroughRelay(next, video, candidates)
                }
                runOnUiThread { showCallEnd(privateCallConnectionFailureMessage(transport, error)) }
            }
        }
    }

    /**
     * A relay seek's request to its helper on [link] (RelaySeekCaller): the helper searches for
     * [route]'s target and answers Ready or Fail, which the seek attempt records before it ends.
     */
    private fun seekThroughHelper(
        link: SecureBluetoothSession,
        route: RelayRoute,
        seek: RelaySeekRoute,
        capabilities: NodeCapabilities,
        closeLink: () -> Unit,
    ): Int {
        val nonce = RelaySeek.newNonce()
        val request = RelaySetupMessage.Seek(
            route.relays, seek.request.remainingMs, RelaySetupCodec.newSetupId(), nonce, RelaySeek.token(nonce, route.target), seek.request.skip,
        )
        val opening = LinkOpeningExchange.exchange(link, capabilities, emptyList())
        val result = runCatching { RelaySetupExchange.requestSeek(link, route, request, opening, closeLink) }
        val failure = result.exceptionOrNull() as? RelaySetupFailedException
        seek.attempt.record(seek, if (result.isSuccess) RelaySeekRings.Outcome.READY else RelaySeekRings.outcomeFor(failure?.reason), 1)
        seek.attempt.finish(result.isSuccess)
        return result.getOrThrow()
    }

    /** A person's call button: an RFCOMM call link to them, secured, then the call over it. */
    private fun dialPerson(key: String, video: Boolean) = dialPerson(key, video, null, emptyList())

    /**
     * Dials the phone at [key]. When it is to be [person] (a node prefix), a phone that can't be reached
     * or whose handshake proves someone else is closed and the [next] phones are tried in turn, as the
     * chat dial finds a person; when none is theirs, the relay path and then the Calls tab follow.
     */
    private fun dialPerson(key: String, video: Boolean, person: String?, next: List<String>) {
        if (!canStartOutgoingPrivateCall(running = !isFinishing, state = privateCall?.state, callRunning = false)) return
        relayedPeople[key]?.let { return dialThroughRelay(it, video) }
        val device = classicDestinations.firstOrNull { it.address == key } ?: return
        val label = runCatching { device.name }.getOrNull().orEmpty()
        var found = person == null
        callWork.execute {
            runCatching {
                val socket = ClassicSockets.create(device, ClassicRole.PRIVATE_CALL).also { it.connect() }
                val identity = AndroidNodeIdentityStore().getOrCreate()
                val capabilities = LocalNodeCapabilities.forTransport(BluetoothTransportOption.CLASSIC_RFCOMM)
                // The app's secure session over the socket, then the call's end-to-end keys.
                runCatching {
                    val (link, endToEnd) = withinSetupDeadline(socket, key.takeLast(5)) {
                        SecureBluetoothHandshake.initiate(socket.inputStream, socket.outputStream, identity, capabilities)
                            .let { it to EndToEndVideoHandshake.initiate(it, identity, capabilities) }
                    }
                    // Who answers at this phone, as the handshake proved: a later failed dial looks for them through relays.
                    calledNodes[key] = endToEnd.effectivePeerFingerprint.nodePrefixHex
                    found = found || calledNodes[key] == person
                    check(found) { "Not the person called" }
                    placePrivateCall(link, endToEnd, socket, label, video)
                }.onFailure { socket.close() }.getOrThrow()
            }
                .onFailure { error ->
                    if (!found) {
                        next.firstOrNull()?.let { return@onFailure dialPerson(it, video, person, next.drop(1)) }
                        if (!dialThroughRelayInstead(person, video)) runOnUiThread { showTab(MainTab.CALLS) }
                        return@onFailure
                    }
                    if (dialThroughRelayInstead(calledNodes[key], video)) return@onFailure
                    val message = privateCallConnectionFailureMessage(BluetoothTransportOption.CLASSIC_RFCOMM, error)
                    runOnUiThread { showCallEnd(message) }
                }
        }
    }

    /** The node prefix of the person each Calls-tab phone (by address) was last found to be. */
    private val calledNodes = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Runs a dial's secure handshakes on [connection] within [CallSetupDeadlines.HOP_AUTH_MS]: a phone
     * that connects but stays silent has the connection closed under the blocked read, so the single
     * call-work thread is free for the next call; the dial fails with [CallHandshakeTimeoutException].
     */
    private fun <T> withinSetupDeadline(connection: java.io.Closeable, node: String, handshake: () -> T): T {
        val stall = CallSetupStallState()
        val deadline = Runnable {
            if (!stall.claimTimeout()) return@Runnable
            log(CallSetupDeadlines.logLine(node, CallSetupDeadlines.HOP_AUTH_MS))
            runCatching { connection.close() }
        }
        callHandler.postDelayed(deadline, CallSetupDeadlines.HOP_AUTH_MS)
        try {
            val done = handshake()
            if (stall.authenticated()) return done
        } catch (error: Exception) {
            stall.ended()
            if (!stall.timedOut) throw error
        } finally {
            callHandler.removeCallbacks(deadline)
        }
        throw CallHandshakeTimeoutException(CallSetupDeadlines.timeoutMessage())
    }

    /**
     * A direct dial failed or there is none: the person with node prefix [prefixHex] may still be
     * reached through phones in between, on a route the relayed-calls tables hold or else by an
     * automatic relay seek (held back after failed ones). False when neither starts.
     */
    private fun dialThroughRelayInstead(prefixHex: String?, video: Boolean): Boolean {
        val target = prefixHex?.let(::hexToBytes) ?: return false
        val transport = BluetoothTransportOption.BLE_L2CAP
        val peer = RelayedCallsRuntime.peerFor(target, transport)
            ?: when (val seek = RelaySeekCaller.start(prefixHex, transport, RelayedCallsFeature.maxRelays, RelayedCallsFeature.requireRelays, automatic = true)) {
                is RelaySeekCaller.Start.Search -> seek.peer
                is RelaySeekCaller.Start.BackedOff -> null.also { log("call_relay_seek: backed_off_ms=${seek.waitMs}") }
                is RelaySeekCaller.Start.NotPossible -> null.also { log("call_relay_seek: not_possible=${seek.reason}") }
            }
            ?: return false
        dialThroughRelay(peer, video)
        return true
    }

    /**
     * Calls the person with node prefix [prefixHex] (a contact, a recent call, a missed call): over
     * the nearby phone last found to be theirs, else the one of the nearby phones that proves to be
     * theirs, else through phones in between; else the Calls tab opens on the people nearby.
     */
    private fun callPerson(prefixHex: String, video: Boolean) {
        if (!canStartOutgoingPrivateCall(running = !isFinishing, state = privateCall?.state, callRunning = false)) return
        val keys = refreshClassicDestinations().map { it.address }
        val key = keys.firstOrNull { calledNodes[it] == prefixHex }
        when {
            key != null -> dialPerson(key, video)
            keys.isNotEmpty() -> dialPerson(keys.first(), video, prefixHex, keys.drop(1))
            !dialThroughRelayInstead(prefixHex, video) -> showTab(MainTab.CALLS)
        }
    }

    /**
     * Listens for calls on the app's RFCOMM service and on an L2CAP CoC whose PSM the CoC control
     * server advertises (relays and LE callers reach this phone only there); each accepted link rings here.
     */
    private fun listenForCalls() {
        val adapter = bluetoothAdapter() ?: return
        // Without the Bluetooth grant (or with Bluetooth off) nothing listens until the next start.
        runCatching { ClassicSockets.listen(adapter, CALL_SERVICE_NAME, ClassicRole.PRIVATE_CALL) }.getOrNull()?.let {
            callServer = it
            acceptCalls(it::accept, BluetoothTransportOption.CLASSIC_RFCOMM)
        }
        val lease = runCatching { CocListeners.listen(adapter, CALL_SERVICE_NAME) }.getOrNull() ?: return
        val flags = DiscoveryAnnouncement.FLAG_ACCEPTING_CONNECTIONS or DiscoveryAnnouncement.FLAG_PRIVATE_CALL_AVAILABLE
        val role = RotatingDiscoveryIds.ROLE_CALL_OFFER
        // The private-call offer (summary 3, as routed and window offers carry) with this phone's relay bits; with
        // rotating ids on it carries the epoch's call-offer id (pinned as on air) in place of the node prefix.
        fun offer() = RelayedCalls.offerFor(
            if (RotatingDiscoveryFeature.enabled) {
                DiscoveryAnnouncement(RotatingDiscovery.advertise(role).rdi, flags, 3, 0, 0, 0, version = DiscoveryAnnouncement.ROTATING_VERSION)
            } else {
                val self = AndroidNodeIdentityStore().getOrCreate().nodeId.toByteArray().copyOf(DiscoveryAnnouncement.NODE_PREFIX_BYTES)
                DiscoveryAnnouncement(self, flags, 3, 0, 0, 0)
            },
            relayedCalls?.consentOn() == true, relayedCalls?.helperActive() == true,
        )
        // Without a usable PSM (as a host's stand-in gives) or an id to offer nobody can find the listener: a partial
        // open, which PartialOpen releases under the listen cleanup switch.
        val control = runCatching {
            PartialOpen.run(CocAvailabilitySwitches.partialCleanup, lease::close, ::log) {
                BleL2capControlServer(this, adapter, lease.psm, offer(), { log("call_coc: $it") })
            }
        }.getOrNull() ?: return RotatingDiscovery.offAir(role)
        // At a boundary the offer leaves the air for the boundary's silence, then comes back with the new id.
        val rotation: (Long) -> Unit = {
            control.stopAdvertising()
            RotatingDiscovery.offAir(role)
            Thread {
                Thread.sleep(RotatingDiscovery.boundarySilenceMs())
                runCatching { control.advertise(::offer) }.onFailure { RotatingDiscovery.offAir(role) }
            }.apply { isDaemon = true }.start()
        }
        if (RotatingDiscoveryFeature.enabled) RotatingDiscovery.addBoundaryListener(rotation)
        callCocServer = java.io.Closeable {
            RotatingDiscovery.removeBoundaryListener(rotation)
            control.close()
            lease.close()
            RotatingDiscovery.offAir(role)
        }
        // Registering the control service waits for the stack (seconds), so not on the dial thread.
        Thread {
            runCatching { control.start() }.onFailure { log("call_coc: ${it.message}"); RotatingDiscovery.offAir(role) }
        }.apply { isDaemon = true }.start()
        acceptCalls(lease::accept, BluetoothTransportOption.BLE_L2CAP)
    }

    /** Takes each link [accept] hands back, until it fails, to [answerCallLink] over [transport]. */
    internal fun acceptCalls(accept: () -> android.bluetooth.BluetoothSocket, transport: BluetoothTransportOption) {
        Thread({
            while (true) {
                val socket = runCatching { accept() }.getOrNull() ?: break
                Thread({
                    val device = socket.remoteDevice
                    runCatching {
                        answerCallLink(socket.inputStream, socket.outputStream, socket, runCatching { device.name }.getOrNull().orEmpty(), transport, device.address)
                    }.onFailure { runCatching { socket.close() } }
                }, "call-incoming").apply { isDaemon = true }.start()
            }
        }, "call-listener").apply { isDaemon = true }.start()
    }

    /**
     * An accepted call link ([connection] owns [input] and [output]) from the phone at [address]: the
     * app's secure session over it, then the call after its end-to-end handshake.
     */
    internal fun answerCallLink(
        input: java.io.InputStream,
        output: java.io.OutputStream,
        connection: java.io.Closeable,
        peerLabel: String,
        transport: BluetoothTransportOption = BluetoothTransportOption.CLASSIC_RFCOMM,
        address: String? = null,
    ) {
        val identity = AndroidNodeIdentityStore().getOrCreate()
        // The link and relay bits tell a caller that this phone takes relay setup.
        val capabilities = RelayedCalls.linkCapabilities(
            LocalNodeCapabilities.forTransport(transport), RelayedCallsFeature.enabled, relayedCalls?.helperActive() == true,
        )
        // While a meet code shows, a link that matched it is the meet's (MeetHost), run to its end there.
        val link = meetHost.respond(input, output, capabilities) ?: return connection.close()
        val first = readFirstRecordForDispatch(link, acceptStoreForward = messagesOn, acceptRelaySetup = relayedCalls != null)
        // A link that opens with a store-forward record is a message exchange, not a call.
        if (first.type == SecureRecordType.STORE_FORWARD) return run { StoreForwardLink.accept(this, link, connection, first) }
        if (first.type == SecureRecordType.RELAY_SETUP) return relayForCaller(link, first, connection, transport)
        // A blocked caller is admitted here: the call gate declines them after a jittered delay.
        val endToEnd = EndToEndVideoHandshake.respond(link, identity, capabilities, first, refuseBlocked = false)
        // Who calls from this phone, as a dial records it (relays reach this phone only over the CoC): "Call back" dials it.
        if (transport == BluetoothTransportOption.CLASSIC_RFCOMM) address?.let { calledNodes[it] = endToEnd.effectivePeerFingerprint.nodePrefixHex }
        takeIncomingPrivateCall(link, endToEnd, connection, peerLabel, transport)
    }

    /**
     * A caller asks this phone to relay its call to a target (Setup) or to seek it (Seek): the
     * relayed-calls duty admits it, the relay opens the next hop and answers Ready or Fail on
     * [link], then forwards the call's sealed records both ways until either side ends.
     */
    private fun relayForCaller(
        link: SecureBluetoothSession,
        record: SecureRecord,
        connection: java.io.Closeable,
        transport: BluetoothTransportOption,
    ) {
        val host = relayedCalls ?: return connection.close()
        val adapter = bluetoothAdapter() ?: return connection.close()
        val request = RelaySetupCodec.decode(record.payload, acceptSeek = true)
        val (setupId, remainingMs) = when (request) {
            is RelaySetupMessage.Setup -> request.setupId to request.remainingMs
            is RelaySetupMessage.Seek -> request.setupId to request.remainingMs
            else -> return connection.close()
        }
        val started = java.util.concurrent.atomic.AtomicBoolean(false)
        lateinit var relay: BluetoothPrivateCallRelay
        relay = BluetoothPrivateCallRelay({ log("call_relay: $it") }) {
            callRelays.remove(relay)
            if (started.getAndSet(false)) host.relayEnded()
        }
        callRelays += relay
        val parent = BluetoothPrivateCallRelay.OnDemandParent(link, { runCatching { connection.close() } })
        val reply = { message: RelaySetupMessage -> runCatching { RelaySetupExchange.writeMessage(link, message) }; Unit }
        val ready = { relays: Int ->
            reply(RelaySetupMessage.Ready(setupId, relays))
            started.set(true)
            host.relayStarted(relays)
        }
        // A refused relay leaves the list at once: the notification's Stop ends only running ones.
        val failed = { reason: RelaySetupFailure -> callRelays.remove(relay); reply(RelaySetupMessage.Fail(setupId, reason)) }
        fun seek(budget: Int, nonce: ByteArray?, token: ByteArray?, plainId: ByteArray?, skip: List<ByteArray>) =
            when (val admitted = host.admitSeek(budget, remainingMs, transport)) {
                is SeekAdmission.Accept -> relay.startSeek(
                    this, adapter, transport, parent, budget, nonce, token, plainId, skip,
                    admitted.allowanceMs, host, admitted.owner, ready, failed,
                )
                is SeekAdmission.Refuse -> failed(admitted.reason)
            }
        if (request is RelaySetupMessage.Seek) return seek(request.budget, request.nonce, request.token, null, request.skip)
        request as RelaySetupMessage.Setup
        when (val admission = host.admit(link.peerNodeId, request.target, request.budget, transport, request.rotating)) {
            is RelayAdmission.Accept -> relay.startOnDemand(
                this, adapter, admission.peer, transport, parent, request.target, admission.hopsRemaining,
                admission.targetHandle6, remainingMs, ready, failed, admission.rotatingMode,
            )
            is RelayAdmission.Search -> seek(admission.hopsBefore, null, null, admission.target, emptyList())
            is RelayAdmission.Refuse -> failed(admission.reason)
        }
    }

    /** Dials [peerLabel] over a secured call link ([connection] under [link]), [relayHops] relays away. */
    internal fun placePrivateCall(
        link: SecureBluetoothSession,
        endToEnd: EndToEndVideoSession,
        connection: java.io.Closeable,
        peerLabel: String,
        video: Boolean,
        transport: BluetoothTransportOption = BluetoothTransportOption.CLASSIC_RFCOMM,
        relayHops: Int = 0,
    ) {
        val negotiation = VoiceCallNegotiation.outgoing(intercomFeatures.voiceCalls, if (video) CallType.VIDEO else CallType.VOICE)
        callTransport = transport
        val call = AndroidPrivateVideoCall.dial(link, endToEnd, connection, negotiation, transport, callListener, relayHops = relayHops)
        privateCall = call
        runOnUiThread {
            beginCall(peerLabel, incoming = false)
            onCallPhase(call.state)
        }
    }

    /**
     * An incoming call link: reads its invite (blocking, so off the main thread) and rings, or
     * declines as busy while another call is on.
     */
    private fun takeIncomingPrivateCall(
        link: SecureBluetoothSession,
        endToEnd: EndToEndVideoSession,
        connection: java.io.Closeable,
        peerLabel: String,
        transport: BluetoothTransportOption,
    ) {
        val busy = privateCall != null
        val caller = IncomingCaller(endToEnd.peerIsPseudonym, endToEnd.effectivePeerFingerprint)
        val decision = CallBlocking.gate(this).check(caller)
        val ring = !busy && decision == CallGateDecision.RING
        val negotiation = VoiceCallNegotiation.incoming(intercomFeatures.voiceCalls)
        val call = AndroidPrivateVideoCall.incoming(
            link, endToEnd, connection, negotiation, transport,
            if (ring) callListener else object : AndroidPrivateVideoCall.Listener {},
        )
        if (busy) return call.hangUp(PrivateCallReason.BUSY)
        if (!ring) {
            // A refused caller hears the decline only after a jittered delay, as if a person declined.
            Thread.sleep(CallBlocking.declineDelayMs())
            call.hangUp(PrivateCallReason.REJECTED)
            if (decision == CallGateDecision.DECLINE_BLOCKED_PERSON) {
                RecentCalls.recordBlocked(this, System.currentTimeMillis())
                runOnUiThread { updateRecentCalls() }
            }
            log("call_gate: declined=$decision")
            return
        }
        callTransport = transport
        privateCall = call
        runOnUiThread {
            callCaller = caller
            beginCall(peerLabel, incoming = true)
            onCallPhase(call.state)
        }
    }

    private val callListener = object : AndroidPrivateVideoCall.Listener {
        override fun onPhase(state: PrivateCallState) = runOnUiThread { onCallPhase(state) }

        override fun onRemoteHeader(header: StreamProtocol.Header) {
            val type = privateCall?.negotiation?.localType ?: CallType.VOICE
            val remote = findViewById<android.view.SurfaceView>(R.id.callRemotePreview)
            callMedia = PrivateCallMediaReceiver(
                surfaceProvider = { remote.holder.surface?.takeIf { it.isValid } },
                playbackDelayProfile = privateCallReceiverPlaybackProfile(
                    privateCallPlaybackDelayProfile(selectedPlaybackProfile(), callTransport, privateCallStackFingerprint(), null),
                    type, lowDelayVoice = true,
                ),
                transport = callTransport,
                onVideoFormat = { format ->
                    log("call_remote_format: ${format.displayWidth}x${format.displayHeight}")
                    val profile = getString(R.string.ui_remote_call_profile, VideoCodecMap.label(format.codecId), format.displayWidth, format.displayHeight, format.fps)
                    runOnUiThread { callScreenUi?.setProfileText("$callPeerSubtitle\n$profile") }
                },
                // The surface shows with their video (showRemoteVideo): the decoder needs it before its first frame.
                onRemoteVideoActive = { active -> log("call_remote_video: active=$active") },
                // Off the reader thread: a link write may wait.
                onKeyFrameNeeded = { privateCall?.let { call -> callWork.execute { call.requestKeyFrame() } } },
                onStatus = { log("call_media: $it") },
                // Speech-led playout (CallHeadOfLine) keeps video close behind speech; no video fragments are negotiated here.
                videoGrowthLimitMs = CallPlayoutPolicy.videoGrowthLimitMs(CallHeadOfLine.current(callTransport).speechLed(fragmentsNegotiated = false)),
            ).also { it.setHeader(header) }
        }

        override fun onRemotePacket(packet: StreamProtocol.Packet) {
            // A packet the playout cannot take is dropped; a failed media pipeline here ends the call on both phones.
            runCatching { callMedia?.offer(packet) }.onFailure { error ->
                log("call_media: ${error.javaClass.simpleName}")
                if (error is LocalMediaPipelineException) {
                    privateCall?.let { call -> callWork.execute { call.endForMediaFailure(privateCallLocalMediaFailureMessage(error)) } }
                }
            }
            if (!packet.isAudio) runOnUiThread {
                callScreenUi?.onRemoteFrame(System.nanoTime())
                if (intercomUi?.onRemoteFrame() == true) showRemoteVideo()
            }
        }

        override fun onRemoteMedia(signal: PrivateCallSignal) = runOnUiThread {
            when (signal) {
                PrivateCallSignal.CAMERA_ON, PrivateCallSignal.CAMERA_OFF -> {
                    callMedia?.setRemoteCameraEnabled(signal == PrivateCallSignal.CAMERA_ON)
                    intercomUi?.onRemoteCamera(signal == PrivateCallSignal.CAMERA_ON)
                    callScreenUi?.setRemoteCameraEnabled(signal == PrivateCallSignal.CAMERA_ON)
                    callRemoteCamera = signal == PrivateCallSignal.CAMERA_ON
                    showRemoteVideo()
                    // While ringing, the caller's camera says whether it offers a voice call.
                    if (privateCallPhase == PrivateCallPhase.INCOMING_RINGING) privateCall?.let(::showRinging)
                }
                else -> log("call_remote_media: $signal")
            }
        }

        override fun onEnded(message: String) = runOnUiThread { onCallEnded(message) }

        // Their decoder waits: the camera's next frame is a key frame.
        override fun onKeyFrameRequest() = runOnUiThread { callCamera?.requestKeyFrame() }
    }

    private fun beginCall(peerLabel: String, incoming: Boolean) {
        // Unnamed peers are told apart by their short id (a caller's label may be its node id).
        val prefix = privateCall?.endToEnd?.effectivePeerFingerprint?.nodePrefixHex.orEmpty()
        val advertised = if (incoming) privateCallIncomingPeerLabel(peerLabel) else peerLabel
        callPeerLabel = privateCallPeerDisplayName(advertised, prefix)
        callPeerSubtitle = privateCallPeerSubtitle(advertised, prefix, callTransport.shortLabel)
        callIncoming = incoming
        callAnswered = false
        callRemoteCamera = null
        showCallPeerName()
        callScreenUi?.setProfileText(callPeerSubtitle)
        showScreen(AppScreen.CALL)
    }

    /** The peer's name on the call screen and its voice panel, masked as the lock screen asks. */
    private fun showCallPeerName() {
        val name = callLockScreen?.displayName(callPeerLabel) ?: callPeerLabel
        findViewById<TextView>(R.id.callPartyName).text = name
        intercomUi?.setPeerLabel(name)
    }

    /** The ringing call's type (and a note when the caller is not a contact); a voice call shows its panel. */
    private fun showRinging(call: AndroidPrivateVideoCall) {
        val voice = call.negotiation.localType == CallType.VOICE
        val prefix = call.endToEnd.effectivePeerFingerprint.nodePrefixHex
        val stranger = SecurityUiBackend.current.contacts(this).none { it.prefixHex == prefix }
        findViewById<TextView>(R.id.callPartyState).text = listOfNotNull(
            getString(if (voice) R.string.call_incoming_voice else R.string.call_incoming_video),
            getString(R.string.call_incoming_stranger_note).takeIf { stranger },
        ).joinToString("\n")
        if (voice) intercomUi?.showPendingVoice(incoming = true) else intercomUi?.hidePendingVoice()
    }

    /** The call moved on: the screen, ringer, ringback and lock screen follow its phase. */
    private fun onCallPhase(state: PrivateCallState) {
        val call = privateCall ?: return
        if (call.state.callId != state.callId || state.phase == PrivateCallPhase.ENDED) return
        privateCallPhase = state.phase
        callLockScreen?.apply(state.phase)
        findViewById<View>(R.id.incomingCallControls).isVisible = state.phase == PrivateCallPhase.INCOMING_RINGING
        findViewById<View>(R.id.endCallButton).isVisible = state.phase != PrivateCallPhase.INCOMING_RINGING
        val type = call.negotiation.localType
        // Ringing, a video call can be answered with the camera off; in the call it turns it off and on.
        findViewById<View>(R.id.callCameraButton).isVisible = state.phase == PrivateCallPhase.ACTIVE ||
            state.phase == PrivateCallPhase.INCOMING_RINGING && type == CallType.VIDEO
        findViewById<TextView>(R.id.callPartyState).text = when (state.phase) {
            PrivateCallPhase.OUTGOING_INVITE, PrivateCallPhase.OUTGOING_RINGING -> getString(R.string.call_outgoing)
            PrivateCallPhase.NEGOTIATING_MEDIA -> getString(R.string.call_connecting)
            else -> ""
        }
        when (state.phase) {
            PrivateCallPhase.OUTGOING_RINGING -> {
                if (RingbackPolicy.plays(callUx.ringback, state.phase, false)) {
                    callRinger?.startRingback(RingbackPolicy.stream(type))
                }
                scheduleRingCheck()
            }
            PrivateCallPhase.INCOMING_RINGING -> {
                showRinging(call)
                showCallCameraButton(type == CallType.VIDEO)
                callRinger?.startIncoming(callUx.ringerPolicy)
                callLockScreen?.showIncomingAlert(callPeerLabel)
                scheduleRingCheck()
            }
            PrivateCallPhase.NEGOTIATING_MEDIA -> {
                callRinger?.stopAll()
                callLockScreen?.cancelIncomingAlert()
                intercomUi?.hidePendingVoice()
            }
            PrivateCallPhase.ACTIVE -> startCallMedia(call)
            else -> Unit
        }
        // While a video call rings its encoder may be prepared ahead (CallPrewarm); in the call, one the camera did not take goes.
        if (CallPrewarm.preparesAt(DebugTunables.callPrewarm, state.phase, type == CallType.VIDEO)) {
            callPrewarmKey()?.let { prewarmPrivateCallEncoderOffered(it, findViewById(R.id.callLocalViewfinder)) }
        }
        if (CallPrewarm.releasesAt(state.phase)) privateCallPrewarm.release("call_${state.phase.name.lowercase()}")
    }

    // The ring time-outs are checked once a second while this phone or the peer rings.
    private fun scheduleRingCheck() {
        callHandler.removeCallbacks(ringCheck)
        callHandler.postDelayed(ringCheck, RING_CHECK_MS)
    }

    private val ringCheck = Runnable {
        val call = privateCall ?: return@Runnable
        val phase = call.state.phase
        if (phase != PrivateCallPhase.OUTGOING_RINGING && phase != PrivateCallPhase.INCOMING_RINGING) return@Runnable
        callWork.execute { call.checkRingTimeout() }
        scheduleRingCheck()
    }

    /**
     * Both headers crossed: the session service, call audio routing, the microphone (muted while
     * push-to-talk is up) and the camera start in CallMediaStartOrder's order.
     */
    private fun startCallMedia(call: AndroidPrivateVideoCall) {
        callAnswered = true
        val type = call.negotiation.localType
        CallMediaStartOrder.run(DebugTunables.callCameraFirst, type == CallType.VIDEO) { step ->
            when (step) {
                // The session service keeps the call (its microphone) alive off screen, with Hang up.
                CallMediaStartOrder.Step.FOREGROUND_SERVICE -> runCatching {
                    ActiveVideoSessionService.start(
                        this, usesCamera = type == CallType.VIDEO,
                        statusText = getString(if (type == CallType.VIDEO) R.string.people_video_call_generic else R.string.people_voice_call_generic),
                        usesMicrophone = true, callPeer = callPeerLabel,
                    )
                }.onFailure { log("call_session: ${it.javaClass.simpleName}") }
                CallMediaStartOrder.Step.AUDIO_SESSION ->
                    callAudio = runCatching { PrivateCallAudioSession(this, startOnSpeaker = type == CallType.VIDEO) }.getOrNull()
                CallMediaStartOrder.Step.MUTE_STATE -> {
                    setCallMuted(intercomUi?.startMedia(type, intercomFeatures) == true)
                    // A camera signal that came before the media (a voice answer's CAMERA_OFF) still counts.
                    callRemoteCamera?.let { intercomUi?.onRemoteCamera(it) }
                }
                CallMediaStartOrder.Step.CAMERA_FLAGS -> {
                    findViewById<View>(R.id.callSwitchCameraButton).isVisible = type == CallType.VIDEO
                    callCameraOn = type == CallType.VIDEO
                    callCameraLive = callCameraOn
                }
                CallMediaStartOrder.Step.LOCAL_PREVIEW -> {
                    callScreenUi?.setMediaPhase(true)
                    callScreenUi?.setForeground(lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
                    showRemoteVideo()
                }
                CallMediaStartOrder.Step.CAMERA_START -> startCallCamera(call)
                CallMediaStartOrder.Step.CONTROL_LABELS -> {
                    showCallCameraButton(callCameraOn)
                    callProximity?.start()
                    callAudio?.let { showCallOutput(it.output) }
                }
                CallMediaStartOrder.Step.MICROPHONE_START -> callMicrophone = MicrophoneOpusEncoder(
                    onPacket = { flags, ptsUs, bytes -> call.sendMedia(StreamProtocol.Packet(flags, ptsUs, bytes)) },
                    onStatus = { log("call_microphone: $it") },
                    onError = { log("call_microphone_error: $it") },
                    communicationMode = true,
                ).also { mic -> mic.startOffMain { error -> error?.let { log("call_microphone_start: ${it.javaClass.simpleName}") } } }
            }
            true
        }
    }

    /** The camera button: ringing, the video call will be answered without video; in the call, the camera goes off or on. */
    private fun toggleCallCamera() {
        val call = privateCall ?: return
        when (privateCallPhase) {
            PrivateCallPhase.INCOMING_RINGING -> if (call.negotiation.localType == CallType.VIDEO) {
                call.negotiation.answerWithoutVideo()
                showCallCameraButton(false)
            }
            PrivateCallPhase.ACTIVE -> {
                callCameraOn = !callCameraOn
                showCallCameraButton(callCameraOn)
                callProximity?.update(callCameraOn, callAudio?.output == CallOutput.EARPIECE)
                applyCallCamera()
            }
            else -> Unit
        }
    }

    /** The camera runs while the user wants it and the ear does not pause it; the peer and the layout follow. */
    private fun applyCallCamera() {
        val call = privateCall ?: return
        val live = callCameraOn && callProximity?.paused != true
        if (live == callCameraLive) return
        callCameraLive = live
        if (live) startCallCamera(call) else stopCallCamera()
        findViewById<View>(R.id.callSwitchCameraButton).isVisible = live
        callWork.execute { call.sendCameraState(live) }
        intercomUi?.onLocalVideo(live)
        showRemoteVideo()
    }

    private fun showCallCameraButton(on: Boolean) {
        findViewById<com.google.android.material.button.MaterialButton>(R.id.callCameraButton).apply {
            setIconResource(if (on) R.drawable.ic_videocam else R.drawable.ic_videocam_off)
            contentDescription = getString(if (on) R.string.call_video_off else R.string.call_video_on)
        }
    }

    /**
     * The call's layout in the media phase: their video's surface shows once they may send video
     * (the decoder needs it for the first frame, and keeps it for the call); "Camera off" while
     * only this phone's camera runs; the controls fade during video.
     */
    private fun showRemoteVideo() {
        val ui = intercomUi ?: return
        if (privateCallPhase != PrivateCallPhase.ACTIVE) return
        if (ui.remoteVideo) findViewById<View>(R.id.callRemotePreview).isVisible = true
        findViewById<View>(R.id.callRemoteCameraOff).isVisible = !ui.remoteVideo && ui.layout == CallLayout.VIDEO
        val video = ui.layout != CallLayout.VOICE
        callChrome?.takeIf { it.enabled != video }?.enabled = video
    }

    /** The mute button: the engine stops sending speech and tells the peer. */
    private fun setCallMuted(muted: Boolean) {
        val call = privateCall ?: return
        // A held push-to-talk refuses the mute button (PushToTalkState.setMuted): the talk goes on.
        if (intercomUi?.pushToTalk?.run { setMuted(muted) == null && held } == true) return
        privateCallMuted = muted
        callWork.execute { call.setMicrophoneMuted(muted) }
        findViewById<com.google.android.material.button.MaterialButton>(R.id.callMuteButton).apply {
            setIconResource(if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic)
            contentDescription = getString(if (muted) R.string.call_unmute else R.string.call_mute)
        }
    }

    /** The video call's encoder key: VP9 as the call's stream header says, at the call's settings. */
    private fun callPrewarmKey(): CallPrewarmKey? {
        val codec = rankEncodersAvailable().firstOrNull { it.protocolId == StreamProtocol.CODEC_VP9 } ?: return null
        val settings = privateCallVideoSettings(VideoSettings.DEFAULT, callTransport)
        return CallPrewarmKey(codec, settings, callLens, EncoderRateControl.CBR, VideoScaleMode.FILL, null, null)
    }

    /** The camera into the call: the prewarmed encoder when its key still matches, else a new one. */
    private fun startCallCamera(call: AndroidPrivateVideoCall) {
        if (callCamera != null) return
        val key = callPrewarmKey() ?: return log("call_camera: no VP9 encoder")
        val send: (Int, Long, ByteArray) -> Unit = { flags, ptsUs, bytes -> call.sendMedia(StreamProtocol.Packet(flags, ptsUs, bytes)) }
        val failed: (Throwable) -> Unit = { error -> log("call_camera: ${error.javaClass.simpleName}"); runOnUiThread { stopCallCamera() } }
        val taken = privateCallPrewarm.take(key)
        val encoder = taken?.encoder?.also { taken.sink.attach(send, failed) } ?: CameraVideoEncoder(
            this, findViewById(R.id.callLocalViewfinder), key.lens, key.codec, key.settings, 0, null, send, ::log,
            rateControl = key.rateControl, scaleMode = key.scaleMode, onFailure = failed,
        )
        callCamera = encoder
        callScreenUi?.setLocalPreview(CallScreenController.LocalPreview.CAMERA, key.scaleMode)
        runCatching { encoder.start() }.onFailure(failed)
    }

    private fun stopCallCamera() {
        callCamera?.close()
        callCamera = null
        callScreenUi?.setLocalPreview(CallScreenController.LocalPreview.NONE, VideoScaleMode.FILL)
    }

    private fun showCallOutput(output: CallOutput) {
        callProximity?.update(callCameraOn, output == CallOutput.EARPIECE)
        findViewById<com.google.android.material.button.MaterialButton>(R.id.callSpeakerButton).apply {
            setIconResource(CallOutputSheet.iconFor(output))
            contentDescription = CallOutputSheet.label(this@MainActivity, output)
        }
    }

    /** The call ended ([message], CallEndText's wording): media stops, the call is recorded. */
    private fun onCallEnded(message: String) {
        val call = privateCall ?: return
        privateCall = null
        privateCallPhase = PrivateCallPhase.ENDED
        callHandler.removeCallbacks(ringCheck)
        releaseCallMedia()
        // A session still relaying calls keeps its service, which the relaying's end then stops.
        if (callAnswered && relayNotification.first) sessionForRelay = true
        if (callAnswered && !relayNotification.first) runCatching { ActiveVideoSessionService.stop(this) }
        intercomUi?.reset()
        findViewById<View>(R.id.incomingCallControls).isVisible = false
        findViewById<View>(R.id.callRemotePreview).isVisible = false
        findViewById<View>(R.id.callRemoteCameraOff).isVisible = false
        val kind = CallEndText.kind(message)
        val missed = callIncoming && !callAnswered && MissedCallNotification.isMissed(message)
        if (missed) MissedCallNotification.post(this, callPeerLabel, call.endToEnd.effectivePeerFingerprint.nodePrefixHex)
        val result = when {
            callAnswered -> CallResult.ANSWERED
            missed || kind == CallEndText.Kind.CALLER_CANCELLED -> CallResult.MISSED
            kind == CallEndText.Kind.DECLINED || kind == CallEndText.Kind.BUSY -> CallResult.DECLINED
            kind == CallEndText.Kind.NO_ANSWER || kind == CallEndText.Kind.CANCELLED -> CallResult.NO_ANSWER
            else -> CallResult.FAILED
        }
        RecentCalls.record(
            this,
            RecentCall(
                // The peer's end-to-end fingerprint names the row.
                nodePrefixHex = call.endToEnd.effectivePeerFingerprint.nodePrefixHex,
                fingerprintHex = call.endToEnd.effectivePeerFingerprint.hex,
                video = call.negotiation.localType == CallType.VIDEO,
                atMs = System.currentTimeMillis(),
                direction = if (callIncoming) CallDirection.INCOMING else CallDirection.OUTGOING,
                result = result,
            ),
        )
        log(privateCallEndedLine(message, call.state.callId.toString()))
        showCallEnd(message)
    }

    private fun showCallEnd(message: String) {
        findViewById<TextView>(R.id.callStatusText).text = CallEndText.forUser(this, message)
        if (currentScreen == AppScreen.CALL) showTab(MainTab.CALLS)
        updateRecentCalls()
    }

    private fun releaseCallMedia() {
        callRinger?.stopAll()
        callLockScreen?.cancelIncomingAlert()
        callLockScreen?.apply(null)
        callMicrophone?.close()
        callMicrophone = null
        callProximity?.stop()
        stopCallCamera()
        privateCallPrewarm.release("call_ended")
        callScreenUi?.reset()
        callScreenUi?.setForeground(false)
        callChrome?.reset()
        callCameraOn = false
        callCameraLive = false
        callMedia?.close()
        callMedia = null
        callAudio?.close()
        callAudio = null
    }

    private fun closeCalls() {
        callHandler.removeCallbacks(ringCheck)
        runCatching { callServer?.close() }
        runCatching { callCocServer?.close() }
        privateCall?.let { call -> callWork.execute { call.hangUp() } }
        releaseCallMedia()
        callLockScreen?.release()
        runCatching { unregisterReceiver(bondReceiver) }
        relayedCalls?.stop()
        callRelays.forEach { it.close() }
        callWork.shutdown()
    }

    // ==== Chats ==================================================================================

    private var chatRows: ConversationRowsController? = null
    /** The open message thread, if any. */
    internal var thread: ThreadScreen? = null
        private set

    /** A message notification was tapped: the conversation [conversationHex] opens. */
    private fun openConversationFromNotification(conversationHex: String) {
        showTab(if (messagesOn) MainTab.CHATS else MainTab.CONTACTS)
        val node = runCatching { StoreForwardRuntime.node(this) }.getOrNull()
        val peer = node?.let { ConversationRoute.resolve(conversationHex, it.nodeId, it.contacts.accepted().map { c -> c.nodeId }) }
        log("open_conversation: known=${peer != null}")
        peer?.let { openThread(it.toString(), ChatEntry.Source.NOTIFICATION) }
    }

    /** Opens the message thread with [peerHex] over the current screen. */
    internal fun openThread(peerHex: String, source: ChatEntry.Source = ChatEntry.Source.CONTACT_ROW) {
        val id = ChatEntry.threadFor(source, peerHex, v2 = true) ?: return
        val node = runCatching { StoreForwardRuntime.node(this) }.getOrNull()?.takeIf { it.v2 != null } ?: return
        thread?.close()
        thread = ThreadScreen(this, node, NodeId.fromBytes(hexToBytes(id))) { thread = null; refreshChats(); refreshChatBadge() }.also { it.show() }
    }

    private val chatHandler = android.os.Handler(android.os.Looper.getMainLooper())

    /**
     * Every CHAT_CYCLE_MS while this screen lives: the Chats badge follows messages that arrive on
     * any tab, the chat controller ends the chats whose peer left, and the open thread's peer is
     * dialed among the phones nearby when the controller says so.
     */
    private val chatCycle: Runnable = Runnable {
        refreshChatBadge()
        StoreForwardRuntime.chatIfCreated()?.let { chat ->
            chat.tick()
            thread?.let { open ->
                val nearby = refreshClassicDestinations().map { device -> { ClassicSockets.create(device, ClassicRole.PRIVATE_CALL).also { it.connect() } } }
                StoreForwardLink.chatDial(this, chat, open.peer, callActive = privateCall != null, nearby)
            }
        }
        chatHandler.postDelayed(chatCycle, CHAT_CYCLE_MS)
    }

    /** A contact was verified, renamed, forgotten or blocked: the open thread, the chat list and the message notifications follow. */
    private fun contactsChanged() {
        refreshContacts()
        thread?.refresh()
        if (currentTab == MainTab.CHATS) refreshChats()
        ConversationNotifier.contactsChanged(this)
    }

    /** A contact verified anywhere in the app: a card of theirs that waits is accepted, then the screens follow. */
    private val verificationListener: (String, String) -> Unit = { _, _ ->
        contactWork.execute {
            runCatching { StoreForwardRuntime.nodeIfOpen()?.reconcileContacts() }
            runOnUiThread { if (!isDestroyed) contactsChanged() }
        }
    }

    /** The Chats item's badge: the unread messages of all conversations, none when all are read. */
    private fun refreshChatBadge() {
        val node = StoreForwardRuntime.nodeIfOpen()?.takeIf { it.v2 != null && ::nav.isInitialized } ?: return
        val index = ConversationIndex(node)
        val unread = ChatTab.badge(node.contacts.accepted().map { index.unread(it.nodeId) })
        if (unread == null) nav.removeBadge(R.id.navChats) else nav.getOrCreateBadge(R.id.navChats).number = unread
    }

    /** The Chats tab's conversations, one row per saved contact; a row opens its thread, a long press mutes or deletes. */
    private fun refreshChats() {
        val screen = tabViews[MainTab.CHATS] ?: return
        val list = screen.findViewWithTag<ListView>("chats_list")
        val rows = chatRows ?: ConversationRowsController(this, list, screen.findViewWithTag("chats_empty")).also { chatRows = it }
        screen.findViewById<View>(R.id.chatsOnlineButton).setOnClickListener {
            startActivity(Intent(this, OnlineActivity::class.java))
        }
        list.setOnItemClickListener { _, _, position, _ -> rows.nodeIdAt(position)?.let(::openThread) }
        list.setOnItemLongClickListener { _, _, position, _ ->
            val peerHex = rows.nodeIdAt(position) ?: return@setOnItemLongClickListener false
            val muted = ChatMute.isMuted(this, peerHex)
            MaterialAlertDialogBuilder(this)
                .setItems(arrayOf(getString(if (muted) R.string.chat_unmute else R.string.chat_mute), getString(R.string.chat_delete))) { _, which ->
                    if (which == 0) ChatMute.setMuted(this, peerHex, !muted) else confirmDeleteChat(peerHex)
                }
                .show()
            true
        }
        rows.update(runCatching { SecurityUiBackend.current.contacts(this) }.getOrDefault(emptyList())) { emptySet() }
    }

    private fun confirmDeleteChat(peerHex: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.chat_delete_title)
            .setMessage(R.string.chat_delete_text)
            .setPositiveButton(R.string.chat_delete) { _, _ ->
                StoreForwardRuntime.nodeIfOpen()?.v2?.let { engine ->
                    engine.threads.forPeer(peerHex).forEach { engine.deleteMessage(it.id) }
                }
                refreshChats()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    // ==== Contacts ===============================================================================

    /** A person was reported to the local list: the lists that show people redraw. */
    fun localReportChanged() {
        updateRecentCalls()
    }

    private val contactWork = java.util.concurrent.Executors.newSingleThreadExecutor()

    /** The contact sheet: call, message, rename, verify, forget, block. */
    private val contactActions by lazy {
        ContactActions(
            this, contactWork, onChanged = ::contactsChanged, onCall = ::callContact, hintFor = ::contactHint,
            onMessage = ::messageContact,
        )
    }

    private fun bindContacts() {
        findViewById<View>(R.id.contactsAddButton).setOnClickListener { startActivity(VerifyContactActivity.intent(this)) }
        findViewById<ListView>(R.id.contactsList).emptyView = findViewById(R.id.contactsEmptyView)
    }

    /** The Contacts tab's list: the verified contacts, each row with its call buttons and its sheet. */
    private fun refreshContacts() {
        val app = applicationContext
        contactWork.execute {
            val contacts = runCatching { SecurityUiBackend.current.contacts(app) }.getOrDefault(emptyList())
            val hints = contacts.associate { it.prefixHex to contactHint(it) }
            // Contacts whose rotating offers the scan nearby recognised.
            val inRange = foundPeers.values.flatMap { RotatingDiscovery.recognize(it.announcement) }
                .map { it.contact.toString().take(12) }.toSet()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                findViewById<ListView>(R.id.contactsList).adapter = ContactRowAdapter(
                    this, contacts, inRange = inRange, hints = hints,
                    onCall = ::callContact, onInfo = contactActions::show, onMessage = messageContact(),
                )
            }
        }
    }

    /** How [contact] can be reached (ContactReach): recognisable by a lease held, or which scan would fix it. */
    private fun contactHint(contact: ContactEntry): ContactReach.Hint {
        val fingerprint = IdentityFingerprint.fromHex(contact.fingerprintHex)
        return ContactReach.hint(
            recognitionOn = RotatingDiscoveryFeature.enabled,
            holdsLease = RotatingDiscovery.presenceVault()?.contact(fingerprint.nodeId)?.presence != null,
            scannedBothWays = runCatching { ContactClaims.store(this).get(fingerprint)?.scannedBothWays }.getOrNull() == true,
            meetAvailable = MeetBridge.available(),
        )
    }

    /** Opens the contact's thread, when messages are on. */
    private fun messageContact(): ((ContactEntry) -> Unit)? =
        if (messagesOn) { contact -> openThread(contact.nodeIdHex) } else null

    /** A contact's call button (row or sheet) calls them; the Calls tab opens when they can't be reached. */
    private fun callContact(contact: ContactEntry, video: Boolean) {
        log("contact_call: video=$video")
        callPerson(contact.prefixHex, video)
    }

    // ==== Settings ===============================================================================

    /** The settings page on screen; Back from a sub-page returns to its parent. */
    internal var settingsPage: SettingsPage = SettingsPage.MAIN
        private set

    private val featureBlocks = mutableListOf<FeatureSettingsBlock>()
    private var callFeatureBinder: CallFeatureSettingsBinder? = null

    private val settingsBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            settingsPage.parent?.let(::showSettingsPage)
        }
    }

    private fun bindSettings() {
        onBackPressedDispatcher.addCallback(this, settingsBack)
        SETTINGS_ROWS.forEach { (row, page) -> findViewById<View>(row).setOnClickListener { showSettingsPage(page) } }
        val wifiRows = WifiRowPolicy.rows(ConnectivityFeatures.wifi, Build.VERSION.SDK_INT)
        listOf(
            R.id.connFeaturesContainer to CONNECTION_FEATURES,
            R.id.wifiFeaturesContainer to wifiRows,
            R.id.namingFeaturesContainer to NamingFeatures.settingsRows,
            R.id.viewerFeaturesContainer to ViewerFeatures.all,
            R.id.shareFeaturesContainer to
                listOf(ConnectivityFeatures.shareAppNearby).filter { OfflineAppShareFeature.availableInThisBuild },
            R.id.updateFeaturesContainer to FeatureCatalog.group(UpdateFeatures.GROUP),
        ).forEach { (container, specs) ->
            featureBlocks += FeatureSettingsBlock(findViewById(container), specs, prefs, this, indentDependents = true)
        }
        findViewById<View>(R.id.wifiCard).isVisible = wifiRows.isNotEmpty()
        featureBlocks.forEach(FeatureSettingsBlock::bind)
        callFeatureBinder = CallFeatureSettingsBinder(findViewById(R.id.settingsPageCalls), prefs, this, ::callFeatureSet)
            .also(CallFeatureSettingsBinder::bind)

        findViewById<MaterialSwitch>(R.id.advancedSettingsSwitch).setOnCheckedChangeListener { _, on ->
            if (on == advancedSettings) return@setOnCheckedChangeListener
            prefs.edit().putBoolean(PREF_ADVANCED_SETTINGS, on).apply()
            // Advanced-only features read their stored value only while this is on.
            refreshFeatureCatalog()
            refreshSettings()
        }
        findViewById<MaterialSwitch>(R.id.experimentalRelayedCallsSwitch).setOnCheckedChangeListener { _, on ->
            if (on == prefs.getBoolean(RelayedCallsFeature.PREF, RelayedCallsFeature.spec.defaultEnabled)) {
                return@setOnCheckedChangeListener
            }
            prefs.edit().putBoolean(RelayedCallsFeature.PREF, on).apply()
            onChanged(RelayedCallsFeature.spec, on)
        }
        findViewById<View>(R.id.experimentalRelayedCallsSwitchInfo).setOnClickListener {
            SettingsInfo.show(this, R.string.experimental_relayed_calls, R.string.experimental_relayed_calls_description)
        }
        findViewById<View>(R.id.settingsRowLanguage).setOnClickListener { pickLanguage() }
        bindWipe()
        findViewById<View>(R.id.contactUsRow).setOnClickListener { ContactEmailUi.open(this) }
        findViewById<View>(R.id.reportBugButton).setOnClickListener { reportBug() }
        findViewById<View>(R.id.exportDiagnosticsButton).setOnClickListener { exportDiagnostics() }
        findViewById<View>(R.id.aboutRow).setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }
        findViewById<View>(R.id.shareAppButton).setOnClickListener { DistributionUiBackend.current.shareApk(this) }
        // This flavour has no updater of its own: the button tells where updates come from.
        findViewById<View>(R.id.updateOpenButton).setOnClickListener { Updater.backend.open(this, 0) }
        // Each tab's status chip opens the status sheet.
        STATUS_CHIPS.forEach { id -> findViewById<View>(id)?.setOnClickListener { showStatusSheet() } }
        CallBlockingUi.bindSettings(this)
        refreshSettings()
        showSettingsPage(SettingsPage.MAIN)
    }

    /** Shows [page] of the settings tab, its title in the top bar; Back then leads to its parent. */
    internal fun showSettingsPage(page: SettingsPage) {
        settingsPage = page
        SettingsPage.entries.forEach { findViewById<View>(it.viewId).isVisible = it == page }
        findViewById<TextView>(R.id.settingsTitle).setText(page.titleRes)
        settingsBack.isEnabled = currentTab == MainTab.SETTINGS && page.parent != null
    }

    /** Re-reads every settings row: the switches, the advanced rows, the language, the share page. */
    internal fun refreshSettings() {
        if (featureBlocks.isEmpty()) return
        featureBlocks.forEach(FeatureSettingsBlock::refresh)
        callFeatureBinder?.refresh()
        val advanced = advancedSettings
        findViewById<MaterialSwitch>(R.id.advancedSettingsSwitch).isChecked = advanced
        findViewById<View>(R.id.experimentsHiddenHint).isVisible = !advanced
        ADVANCED_ROWS.forEach { (row, page) ->
            // A page with nothing on it in this build gets no row.
            findViewById<View>(row).isVisible = advanced && (findViewById<ViewGroup>(page.viewId).childCount > 0)
        }
        findViewById<MaterialSwitch>(R.id.experimentalRelayedCallsSwitch).apply {
            isChecked = FeatureCatalog.resolve(RelayedCallsFeature.spec, false, { null }, ::storedFeatureChoice, advanced)
            isEnabled = !benchmarkLaunch
        }
        findViewById<TextView>(R.id.settingsLanguageValue).setText(AppLanguage.current(this).label)
        refreshManualPages()
        val distribution = DistributionUiBackend.current
        findViewById<View>(R.id.shareAppButton).isVisible = distribution.shareAvailable
        findViewById<TextView>(R.id.shareAppInfoText).apply {
            val info = runCatching { distribution.apkInfo(this@MainActivity) }.getOrNull()
            isVisible = info != null
            text = info.orEmpty()
        }
        findViewById<View>(R.id.shareAppNearbyButton).isVisible = OfflineAppShareFeature.enabled
        refreshReliabilityCard()
        refreshPrivacySettings()
    }

    /** The video of the next broadcast: Settings > Manual's choices, else the defaults. */
    internal fun nextBroadcastSettings(): VideoSettings = VideoSettings.DEFAULT.let { default ->
        default.copy(
            resolution = VideoSettings.RESOLUTIONS.firstOrNull { it.label == prefs.getString(PREF_MANUAL_RESOLUTION, null) }
                ?: default.resolution,
            fps = prefs.getInt(PREF_MANUAL_FPS, default.fps),
            bitRate = prefs.getInt(PREF_MANUAL_BITRATE_KBPS, default.bitRate / 1000) * 1000,
        )
    }

    /** The playback buffer chosen in Settings > Playback; a call fits it to its link (privateCallPlaybackDelayProfile). */
    private fun selectedPlaybackProfile(): PlaybackDelayProfile =
        PlaybackDelayProfile.entries.firstOrNull { it.name == prefs.getString(PREF_PLAYBACK_BUFFER, null) }
            ?: PlaybackDelayProfile.CALL_STABLE

    /** Settings > Manual (a MeshProfiles preset or its own resolution, frame rate, bitrate) and > Playback. */
    private fun refreshManualPages() {
        val now = nextBroadcastSettings()
        val kbps = now.bitRate / 1000
        fun store(resolution: VideoResolution, fps: Int, bitrateKbps: Int) = prefs.edit().putString(PREF_MANUAL_RESOLUTION, resolution.label)
            .putInt(PREF_MANUAL_FPS, fps).putInt(PREF_MANUAL_BITRATE_KBPS, bitrateKbps).apply()
        val rows = findViewById<ViewGroup>(R.id.manualDetailsRow).apply { removeAllViews() }
        fun row(title: Int, labels: List<String>, selected: Int, pick: (Int) -> Unit) {
            val row = ListRowAdapter(this, listOf(ListRow(getString(title), labels.getOrElse(selected) { "" }, 0))).getView(0, null, rows)
            row.setOnClickListener { pickSetting(title, labels, selected) { pick(it); refreshManualPages() } }
            rows.addView(row)
        }
        // No preset matching the values reads as the last label, MeshProfiles.CUSTOM_LABEL.
        val preset = MeshProfiles.options.indexOfFirst { it.resolution == now.resolution && it.fps == now.fps && it.bitrateKbps == kbps }
        row(R.string.advanced_quality, MeshProfiles.labels(), if (preset >= 0) preset else MeshProfiles.options.size) { which ->
            MeshProfiles.options.getOrNull(which)?.let { store(it.resolution, it.fps, it.bitrateKbps) }
        }
        row(R.string.advanced_resolution, VideoSettings.RESOLUTIONS.map { it.label }, VideoSettings.RESOLUTIONS.indexOf(now.resolution)) {
            store(VideoSettings.RESOLUTIONS[it], now.fps, kbps)
        }
        val rates = VideoSettings.FPS_OPTIONS
        row(R.string.advanced_frame_rate, rates.map { "$it fps" }, rates.indexOf(now.fps)) { store(now.resolution, rates[it], kbps) }
        val bitrates = (VideoSettings.MIN_BIT_RATE_KBPS..VideoSettings.MAX_BIT_RATE_KBPS step VideoSettings.BIT_RATE_STEP_KBPS).toList()
        row(R.string.advanced_bitrate, bitrates.map { "$it kbps" }, bitrates.indexOf(kbps)) { store(now.resolution, now.fps, bitrates[it]) }

        fun delay(profile: PlaybackDelayProfile) =
            if (profile.adaptive) "${profile.delayMs}–${profile.adaptiveMaxDelayMs} ms" else "${profile.delayMs} ms"
        val playback = selectedPlaybackProfile()
        val value = findViewById<TextView>(R.id.playbackDelayValueText).apply { text = delay(playback) }
        findViewById<TextView>(R.id.playbackStabilityText).text = playback.stabilityLabel
        val profiles = PlaybackDelayProfile.entries
        (value.parent as View).setOnClickListener {
            pickSetting(R.string.advanced_playback_buffer, profiles.map { "${delay(it)} · ${it.stabilityLabel}" }, playback.ordinal) {
                prefs.edit().putString(PREF_PLAYBACK_BUFFER, profiles[it].name).apply()
                refreshManualPages()
            }
        }
    }

    /** One setting's choice among [labels], [selected] checked; [pick] takes the index chosen. */
    private fun pickSetting(title: Int, labels: List<String>, selected: Int, pick: (Int) -> Unit) {
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), selected) { dialog, which ->
                dialog.dismiss()
                pick(which)
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** Redraws the reliability card: what may stop the app in the background, each with its fix. */
    internal fun refreshReliabilityCard() {
        val issues = runCatching { ReliabilityUiBackend.current.issues(this) }
            .onFailure { log("reliability_card: ${it.javaClass.simpleName}") }
            .getOrDefault(emptyList())
        findViewById<TextView>(R.id.reliabilitySummary).text = if (issues.isEmpty()) {
            getString(R.string.reliability_ok)
        } else {
            resources.getQuantityString(R.plurals.reliability_issues_count, issues.size, issues.size)
        }
        val list = findViewById<LinearLayout>(R.id.reliabilityContainer)
        list.removeAllViews()
        issues.forEach { issue ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_reliability_issue, list, false)
            row.findViewById<TextView>(R.id.reliabilityIssueTitle).text = issue.title
            row.findViewById<TextView>(R.id.reliabilityIssueText).text = ReliabilityText.firstSentence(issue.guidance)
            // The whole guidance (steps included) opens from the row; the button goes straight to the fix.
            row.setOnClickListener { SettingsInfo.show(this, issue.title, issue.guidance) }
            row.findViewById<View>(R.id.reliabilityIssueFix).apply {
                isVisible = issue.settingsIntent != null
                setOnClickListener {
                    issue.settingsIntent?.let { fix ->
                        try {
                            startActivity(fix)
                        } catch (_: ActivityNotFoundException) {
                            SettingsInfo.show(this@MainActivity, issue.title, issue.guidance)
                        }
                    }
                }
            }
            list.addView(row)
        }
    }

    // ---- Settings: emergency wipe and the panic gesture ----

    private val panicTaps = MultiTapDetector()
    private var panicCountdown: Snackbar? = null
    private val panicWipe = Runnable {
        panicCountdown?.dismiss()
        panicCountdown = null
        runWipe(panic = true, confirmation = null)
    }

    private fun bindWipe() {
        findViewById<MaterialSwitch>(R.id.panicGestureSwitch).apply {
            isChecked = prefs.getBoolean(PREF_PANIC_GESTURE, false)
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean(PREF_PANIC_GESTURE, on).apply() }
        }
        findViewById<View>(R.id.panicGestureSwitchInfo).setOnClickListener {
            SettingsInfo.show(this, R.string.panic_gesture, R.string.panic_gesture_description)
        }
        findViewById<View>(R.id.emergencyWipeButton).setOnClickListener { confirmWipe() }
    }

    /** The typed confirmation: Erase is enabled only once the field reads [WIPE_CONFIRMATION_TEXT]. */
    private fun confirmWipe() {
        val field = EditText(this).apply { hint = getString(R.string.wipe_type_hint, WIPE_CONFIRMATION_TEXT) }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.wipe_confirm_title)
            .setMessage(getString(R.string.wipe_confirm_message, WIPE_CONFIRMATION_TEXT))
            .setView(padded(field))
            .setPositiveButton(R.string.wipe_confirm_action) { _, _ -> runWipe(panic = false, confirmation = field.text.toString()) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
        val erase = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).apply { isEnabled = false }
        field.doAfterTextChanged { erase.isEnabled = it.toString() == WIPE_CONFIRMATION_TEXT }
    }

    /** Runs the wipe; a finished one ends the process, one that left something behind says what. */
    private fun runWipe(panic: Boolean, confirmation: String?) {
        val left = runCatching { SecurityUiBackend.current.wipe(this, panic, confirmation) }
            .getOrElse {
                log("emergency_wipe: failed (${it.javaClass.simpleName})")
                return Toast.makeText(this, R.string.wipe_failed, Toast.LENGTH_LONG).show()
            } ?: return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.wipe_incomplete_title)
            .setMessage(left)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** The panic gesture: volume down pressed three times quickly, then a countdown that Undo stops. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.repeatCount == 0 && panicCountdown == null &&
            prefs.getBoolean(PREF_PANIC_GESTURE, false) && panicTaps.onTap(event.eventTime)
        ) {
            val seconds = (PANIC_WIPE_DELAY_MS / 1000).toInt()
            panicCountdown = Snackbar.make(findViewById(R.id.main), getString(R.string.wipe_panic_countdown, seconds), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.wipe_panic_undo) {
                    nav.removeCallbacks(panicWipe)
                    panicCountdown = null
                }
                .also(Snackbar::show)
            nav.postDelayed(panicWipe, PANIC_WIPE_DELAY_MS)
        }
        // The key still changes the volume: the gesture must look like nothing happened.
        return super.onKeyDown(keyCode, event)
    }

    // FeatureSettingsBlock.Host: the feature switches of the settings pages.
    override fun extra(name: String): Boolean? = launchExtra(name)

    override fun onChanged(spec: FeatureSpec, enabled: Boolean) {
        log("settings_feature: id=${spec.id} | enabled=$enabled")
        // Every engine flag follows from the catalog, and dependants follow their parents.
        refreshFeatureCatalog()
        syncRelayedCalls()
        refreshSettings()
        updatesHome?.onSettingChanged(spec)
    }

    /** The Wi-Fi switches' permission and location checks, read live. */
    private val wifiFlow = WifiEnableFlow(
        Build.VERSION.SDK_INT,
        { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED },
        { runCatching { getSystemService(LocationManager::class.java)?.isLocationEnabled }.getOrNull() ?: true },
    )

    /** Turning a Wi-Fi switch on first asks what it needs: the location guide, the permissions, Wi-Fi Direct's confirmation. */
    private val wifiEnable = WifiEnableDriver(
        wifiFlow,
        Build.VERSION.SDK_INT,
        askPermissions = { permissions, done ->
            pendingWifiGrant = done
            requestPermissions(permissions.toTypedArray(), REQUEST_WIFI_PERMISSIONS)
        },
        showLocationOff = {
            MaterialAlertDialogBuilder(this).setTitle(R.string.wifi_location_title).setMessage(R.string.wifi_location_message)
                .setPositiveButton(R.string.wifi_location_open) { _, _ ->
                    runCatching { startActivity(Intent(ScanEnvironment.LOCATION_SETTINGS_ACTION)) }
                }
                .setNegativeButton(R.string.action_cancel, null).show()
        },
        showDenied = { approximate ->
            MaterialAlertDialogBuilder(this).setMessage(if (approximate) R.string.wifi_permission_precise else R.string.wifi_permission_denied)
                .setPositiveButton(R.string.wifi_open_app_settings) { _, _ -> openAppSettings() }
                .setNegativeButton(R.string.action_cancel, null).show()
        },
        confirmDirect = { proceed ->
            // The message names this phone as others see it over Wi-Fi Direct, when the platform tells.
            DirectNameSource.read { name ->
                runOnUiThread {
                    MaterialAlertDialogBuilder(this).setTitle(R.string.wifi_direct_confirm_title)
                        .setMessage(name?.let { getString(R.string.wifi_direct_confirm_message, it) } ?: getString(R.string.wifi_direct_confirm_message_unnamed))
                        .setPositiveButton(R.string.wifi_direct_confirm_turn_on) { _, _ -> proceed() }
                        .setNegativeButton(R.string.action_cancel, null).show()
                }
            }
        },
    )

    private var pendingWifiGrant: (() -> Unit)? = null

    override fun rowNote(spec: FeatureSpec, on: Boolean, snapshot: FeatureSnapshot): CharSequence? {
        if (spec.id !in WifiFeatures.IDS) return null
        return when (wifiFlow.note(spec.id, on, snapshot.isOn(ConnectivityFeatures.wifiWiderReach))) {
            WifiRowNote.NEEDS_LOCATION -> getString(R.string.wifi_needs_location)
            WifiRowNote.NEEDS_PERMISSION -> getString(R.string.wifi_needs_permission)
            WifiRowNote.NEEDS_WIDER_REACH -> getString(R.string.feat_wifi_carrier_needs_wider_reach)
            null -> null
        }
    }

    override fun confirmEnable(spec: FeatureSpec, proceed: () -> Unit): Boolean {
        if (spec.id in WifiFeatures.IDS) return wifiEnable.confirm(spec.id, proceed)
        if (spec != ConnectivityFeatures.classicWithoutPairing) return false
        // Connecting without pairing lowers classic Bluetooth's protection: said once, before it is on.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.feat_classic_dialog_title)
            .setMessage(R.string.feat_classic_dialog_message)
            .setPositiveButton(R.string.feat_classic_dialog_confirm) { _, _ -> proceed() }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
        return true
    }

    // CallFeatureHost: the Calls page's messages and lock-screen switches.
    override fun onCallFeaturesChanged() {
        refreshFeatureCatalog()
        refreshSettings()
    }

    override fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_READINESS_PERMISSIONS)
        }
    }

    private fun callFeatureSet(): CallFeatureSet =
        CallFeatureResolver.resolve(benchmarkLaunch, { launchExtra(it) == true }, ::storedCallFeatureChoice)

    /** The language picker: the choice is stored and applied to the whole app at once. */
    private fun pickLanguage() {
        // Applying a language recreates the screen, which would cut a call or a live session short.
        // The session itself, not the screen: opening Settings leaves the call or live screen.
        if (sessionInProgress() != null) {
            Toast.makeText(this, R.string.settings_language_session_active, Toast.LENGTH_LONG).show()
            return
        }
        val languages = AppLanguage.entries
        val current = languages.indexOf(AppLanguage.current(this))
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.settings_language)
            .setSingleChoiceItems(languages.map { getString(it.label) }.toTypedArray(), current) { dialog, which ->
                dialog.dismiss()
                if (which != current) AppLanguage.select(this, languages[which])
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** What a language change or a Bluetooth restart would cut short: "call" or "stream"; null when idle. */
    private fun sessionInProgress(): String? = when {
        privateCall != null -> "call"
        liveBroadcaster != null || watchedOffer != null || ::audioLive.isInitialized && (audioLive.mode || audioLive.listening) -> "stream"
        else -> null
    }

    private val busyProbe: () -> String? = { sessionInProgress() }

    /** Report a bug: the issue tracker when this build names one, otherwise an e-mail to us. */
    private fun reportBug() {
        val intent = SupportLinks.reportBugIntent() ?: return ContactEmailUi.open(this, concern = true)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.help_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    /** Shares the diagnostics report as text through the system share sheet. */
    private fun exportDiagnostics() {
        val report = runCatching { DiagnosticsUiBackend.current.build(applicationContext) }
            .getOrElse { error -> CrashReports.diagnosticsFallback(error, CrashReports.dir(this)) }
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_export_subject))
            .putExtra(Intent.EXTRA_TEXT, report)
        runCatching { startActivity(Intent.createChooser(send, getString(R.string.help_export))) }
    }

    // ---- Status sheet (a tab's status chip): Bluetooth, grants, calls, relaying, battery, ids ----

    /** Opens the status sheet: one line per thing calls and live depend on, and what fixes the first blocker. */
    internal fun showStatusSheet(): BottomSheetDialog {
        val sheet = BottomSheetDialog(this)
        val view = LayoutInflater.from(sheet.context).inflate(R.layout.sheet_status, null)
        val state = readiness()
        view.findViewById<TextView>(R.id.statusText).text = when (state) {
            HomeReadiness.READY -> getString(R.string.status_ready_description)
            HomeReadiness.BLUETOOTH_OFF -> getString(R.string.status_line_bluetooth_off)
            HomeReadiness.PERMISSIONS_NEEDED -> missingPermissionsText()
            HomeReadiness.UNSUPPORTED -> getString(R.string.status_bluetooth_unavailable)
        }
        val device = relayedCallsDeviceState()
        fun row(id: Int, label: Int, value: String) {
            val line = view.findViewById<View>(id)
            line.findViewById<TextView>(R.id.statusRowLabel).setText(label)
            line.findViewById<TextView>(R.id.statusRowValue).text = value
        }
        val adapter = bluetoothAdapter()
        row(
            R.id.statusRowBluetooth, R.string.status_row_bluetooth,
            getString(
                when {
                    adapter == null -> R.string.status_bluetooth_unavailable
                    runCatching { adapter.isEnabled }.getOrDefault(false) -> R.string.status_on
                    else -> R.string.status_off
                },
            ),
        )
        row(
            R.id.statusRowPermissions, R.string.status_row_permissions,
            getString(if (missingPermissions().isEmpty()) R.string.status_value_all_allowed else R.string.status_value_needs_permission),
        )
        row(
            R.id.statusRowCalls, R.string.status_row_calls,
            getString(
                when {
                    !CallReachabilityFeature.enabled -> R.string.status_off
                    state != HomeReadiness.READY -> R.string.status_value_unavailable
                    // Going live or watching holds the radio, so incoming calls wait.
                    currentScreen == AppScreen.CAMERA -> R.string.status_calls_paused_live
                    currentScreen == AppScreen.PLAYBACK -> R.string.status_calls_paused_watch
                    else -> R.string.status_on
                },
            ),
        )
        row(
            R.id.statusRowRelay, R.string.status_row_relay,
            getString(
                when {
                    !RelayedCallsFeature.enabled || !RelayedCallsFeature.helpEnabled -> R.string.status_off
                    // The duty's own plan: paused for battery or heat, but also off Bluetooth, busy or not call-ready.
                    relayedCalls?.plan?.helping != true -> R.string.status_value_relay_paused
                    else -> R.string.status_on
                },
            ),
        )
        val thermal = runCatching { getSystemService(PowerManager::class.java)?.currentThermalStatus }.getOrNull() ?: 0
        row(
            R.id.statusRowBattery, R.string.status_row_battery,
            listOfNotNull(
                device.batteryPercent.takeIf { it >= 0 }?.let { getString(R.string.status_battery_line, it) },
                getString(R.string.status_battery_saver).takeIf { device.batterySaver },
                when {
                    thermal >= PowerManager.THERMAL_STATUS_SEVERE -> getString(R.string.status_too_hot)
                    thermal >= PowerManager.THERMAL_STATUS_MODERATE -> getString(R.string.status_hot)
                    else -> null
                },
            ).joinToString(" · "),
        )
        row(
            R.id.statusRowIds, R.string.status_row_ids,
            getString(if (RotatingDiscoveryFeature.enabled) R.string.status_on else R.string.status_off),
        )
        val nameplate = runCatching { OwnNearbyName.current(this)?.name }.getOrNull()
        row(
            R.id.statusRowNameplate, R.string.status_row_nameplate,
            nameplate?.let { getString(R.string.status_nameplate_value, it) } ?: getString(R.string.status_value_hidden),
        )
        view.findViewById<View>(R.id.statusFullScreenWarning).apply {
            isVisible = FullScreenIntentAccess.needsPrompt(
                Build.VERSION.SDK_INT, callUx.lockScreen, FullScreenIntentAccess.canUse(this@MainActivity),
            )
            setOnClickListener { runCatching { FullScreenIntentAccess.openSettings(this@MainActivity) } }
        }
        view.findViewById<View>(R.id.statusNotificationsWarning).apply {
            isVisible = !NotificationManagerCompat.from(this@MainActivity).areNotificationsEnabled()
            setOnClickListener {
                runCatching {
                    startActivity(
                        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName),
                    )
                }
            }
        }
        view.findViewById<Button>(R.id.statusActionButton).apply {
            val action = when (state) {
                HomeReadiness.BLUETOOTH_OFF -> R.string.status_turn_on_bluetooth
                HomeReadiness.PERMISSIONS_NEEDED -> R.string.readiness_permissions_action
                else -> 0
            }
            isVisible = action != 0
            if (action != 0) setText(action)
            setOnClickListener {
                sheet.dismiss()
                onReadinessAction()
            }
        }
        sheet.setContentView(view)
        sheet.show()
        return sheet
    }

    // ---- Settings: privacy and identity (own name, names audience, visible by name, rotating ids,
    // neutral Bluetooth name) ----

    private val nameWindowListener: () -> Unit = {
        runOnUiThread {
            // The window ended (expired, stopped or replaced): its broadcasts end with it.
            if (!NameWindowRuntime.active()) nameWindowAdvertiser = nameWindowAdvertiser?.let { it.close(); null }
            if (!isDestroyed) refreshPrivacySettings()
        }
    }

    /** The visible-by-name window's broadcasts (its offer and name pages) while it is open. */
    @Volatile private var nameWindowAdvertiser: NameWindowAdvertiser? = null
    private val neutralNameListener = DiscoverableWhenNeutral.Listener {
        runOnUiThread { if (!isDestroyed) refreshPrivacySettings() }
    }

    /** Whether the last attempt to hide the Bluetooth name was refused by the stack. */
    private var neutralNameRefused = false

    /** Puts the stored name and audience in force and wires the privacy page's rows. */
    private fun bindPrivacySettings() {
        PeerLabelFeature.localName = prefs.getString(PREF_OWN_NAME, null)
        PeerLabelFeature.audience = NamingSettings.audience(
            benchmarkLaunch,
            { intent?.getStringExtra(it) },
            { prefs.getString(it, null) },
        )
        DiscoverableWhenNeutral.neutralOptionOn = neutralBluetoothName
        runCatching { DiscoverableWhenNeutral.install(this) }
        DiscoverableWhenNeutral.register(neutralNameListener)
        NameWindowRuntime.addListener(nameWindowListener)
        findViewById<View>(R.id.identityNameButton).setOnClickListener { editOwnName() }
        findViewById<View>(R.id.identityAudienceButton).setOnClickListener { chooseNamesAudience() }
        findViewById<View>(R.id.visibleByNameButton).setOnClickListener { onVisibleByName() }
        findViewById<View>(R.id.rotatingIdsVisibleButton).setOnClickListener { onVisibleById() }
        findViewById<View>(R.id.rotatingIdsResetKeyButton).setOnClickListener { confirmResetRotatingKey() }
        findViewById<MaterialSwitch>(R.id.neutralBluetoothNameSwitch).setOnClickListener { view ->
            onNeutralNameSwitched((view as MaterialSwitch).isChecked)
        }
        // The message choices apply from the start, before the node opens with them.
        MessagingV2Options.applyChoices(MessagingV2PrivacyRows.readChoices(prefs))
        MessagingV2PrivacyRows(this, findViewById(R.id.mv2PrivacyRows), prefs).bind()
        refreshPrivacySettings()
    }

    private fun unbindPrivacySettings() {
        NameWindowRuntime.removeListener(nameWindowListener)
        nameWindowAdvertiser?.close()
        DiscoverableWhenNeutral.unregister(neutralNameListener)
    }

    /** Redraws the privacy rows from the state each of them reads. */
    internal fun refreshPrivacySettings() {
        val timeFormat = android.text.format.DateFormat.getTimeFormat(this)
        findViewById<TextView>(R.id.identityNameValue).text =
            PeerLabelFeature.localName?.takeIf { it.isNotBlank() } ?: getString(R.string.identity_name_none)
        findViewById<TextView>(R.id.identityAudienceValue).setText(audienceLabel(PeerLabelFeature.audience))
        findViewById<View>(R.id.visibleByNameButton).isVisible = NameWindowRuntime.available()
        findViewById<TextView>(R.id.visibleByNameValue).text = when {
            NameWindowRuntime.active() -> getString(
                R.string.visible_name_value_on,
                NameWindowRuntime.name().orEmpty(),
                timeFormat.format(java.util.Date(NameWindowRuntime.endsAtWallMs())),
            )
            NameWindowRuntime.cannotShow -> getString(R.string.visible_name_cannot_show)
            else -> getString(R.string.visible_name_value_off)
        }
        val rotating = RotatingDiscoveryFeature.enabled
        findViewById<TextView>(R.id.rotatingIdsVisibleButton).apply {
            isEnabled = rotating
            text = if (rotating && RotatingDiscovery.visibleByHandle()) {
                getString(R.string.rotating_ids_visible_until, timeFormat.format(java.util.Date(visibleByIdUntilMs)))
            } else {
                getString(R.string.rotating_ids_visible_button)
            }
        }
        findViewById<View>(R.id.rotatingIdsResetKeyButton).isEnabled = rotating
        findViewById<View>(R.id.rotatingIdsLegacyNoteText).isVisible = !rotating
        refreshNeutralNameRow()
    }

    private fun audienceLabel(audience: NamesAudience): Int = when (audience) {
        NamesAudience.EVERYONE -> R.string.names_audience_everyone
        NamesAudience.VERIFIED_ONLY -> R.string.names_audience_verified
        NamesAudience.NOBODY -> R.string.names_audience_nobody
    }

    /** The name people see when this phone calls them; blank clears it. */
    private fun editOwnName() {
        val field = EditText(this).apply {
            setHint(R.string.identity_name_hint)
            isSingleLine = true
            setText(PeerLabelFeature.localName.orEmpty())
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.identity_name_title)
            .setView(padded(field))
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .show()
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val raw = field.text.toString()
            val name = if (raw.isBlank()) {
                null
            } else {
                runCatching { LabelText.normalize(LabelKind.PERSON_NAME, raw) }.getOrNull() ?: run {
                    field.error = getString(R.string.identity_name_invalid)
                    return@setOnClickListener
                }
            }
            prefs.edit().putString(PREF_OWN_NAME, name).apply()
            PeerLabelFeature.localName = name
            dialog.dismiss()
            if (name != null) Toast.makeText(this, getString(R.string.identity_name_set, name), Toast.LENGTH_SHORT).show()
            refreshPrivacySettings()
        }
    }

    private fun chooseNamesAudience() {
        val choices = NamesAudience.entries
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.names_audience_title)
            .setSingleChoiceItems(
                choices.map { getString(audienceLabel(it)) }.toTypedArray(),
                choices.indexOf(PeerLabelFeature.audience),
            ) { dialog, which ->
                val chosen = choices[which]
                prefs.edit().putString(NamingSettings.PREF_AUDIENCE, chosen.prefValue).apply()
                PeerLabelFeature.audience = chosen
                dialog.dismiss()
                refreshPrivacySettings()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** Starts the visible-by-name window from a name prompt, or offers to stop the running one. */
    private fun onVisibleByName() {
        if (NameWindowRuntime.active()) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.visible_name_stop_title)
                .setPositiveButton(R.string.visible_name_stop) { _, _ ->
                    NameWindowRuntime.stop(this, "settings")
                    Toast.makeText(this, R.string.visible_name_stopped, Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
            return
        }
        val field = EditText(this).apply {
            setHint(R.string.visible_name_hint)
            isSingleLine = true
            setText(PeerLabelFeature.localName.orEmpty())
        }
        val anyone = android.widget.CheckBox(this).apply { setText(R.string.visible_name_allow_anyone) }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(anyone)
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.visible_name_title)
            .setMessage(R.string.visible_name_message)
            .setView(padded(content))
            .setPositiveButton(R.string.visible_name_start, null)
            .setNegativeButton(R.string.action_cancel, null)
            .show()
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (startVisibleByName(field.text.toString(), anyone.isChecked, confirmedSameAsCall = false, field)) {
                dialog.dismiss()
            }
        }
    }

    /** True when the prompt may close: the window started, or a confirmation took over. */
    private fun startVisibleByName(name: String, allowAnyone: Boolean, confirmedSameAsCall: Boolean, field: EditText?): Boolean {
        val result = NameWindowRuntime.start(this, name, PeerLabelFeature.localName, confirmedSameAsCall, allowAnyone)
        val problem = when (result) {
            VisibleNameWindow.Result.STARTED -> {
                nameWindowAdvertiser?.close()
                nameWindowAdvertiser = bluetoothAdapter()?.let { adapter ->
                    NameWindowAdvertiser(adapter, { rdi, hash -> WindowOffer.announcement(rdi, hash) }, ::log)
                }
                // Its sets start after the stack answers; with too few free sets the name can't be shown (unless its
                // window has ended meanwhile: a later window is not this one's to stop).
                nameWindowAdvertiser?.let { shown ->
                    Thread { if (!shown.start() && nameWindowAdvertiser === shown) NameWindowRuntime.reportCannotShow() }.apply { isDaemon = true }.start()
                }
                Toast.makeText(this, getString(R.string.visible_name_started, NameWindowRuntime.name().orEmpty()), Toast.LENGTH_SHORT).show()
                refreshPrivacySettings()
                return true
            }
            VisibleNameWindow.Result.NAME_SAME_AS_CALL_NAME_UNCONFIRMED -> {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.visible_name_same_title)
                    .setMessage(R.string.visible_name_same_message)
                    .setPositiveButton(R.string.visible_name_same_use) { _, _ ->
                        startVisibleByName(name, allowAnyone, confirmedSameAsCall = true, field = null)
                    }
                    .setNegativeButton(R.string.action_cancel, null)
                    .show()
                return true
            }
            VisibleNameWindow.Result.NAME_TOO_LONG_FOR_PAGES -> R.string.visible_name_too_long
            VisibleNameWindow.Result.NAME_INVALID, VisibleNameWindow.Result.NAME_HASH_ZERO -> R.string.visible_name_invalid
            // Null: the feature or rotating ids are off.
            null -> R.string.visible_name_needs_calls
        }
        if (field != null) field.error = getString(problem) else Toast.makeText(this, problem, Toast.LENGTH_LONG).show()
        return false
    }

    /** When the current visible-by-ID window ends, as RotatingDiscovery returned it. */
    private var visibleByIdUntilMs = 0L

    private fun onVisibleById() {
        if (RotatingDiscovery.visibleByHandle()) {
            RotatingDiscovery.stopVisibleByHandle()
            Toast.makeText(this, R.string.rotating_ids_visible_off, Toast.LENGTH_SHORT).show()
        } else {
            visibleByIdUntilMs = RotatingDiscovery.startVisibleByHandle()
        }
        refreshPrivacySettings()
    }

    private fun confirmResetRotatingKey() {
        MaterialAlertDialogBuilder(this)
            .setIcon(R.drawable.ic_warning)
            .setMessage(R.string.rotating_ids_reset_confirm)
            .setPositiveButton(R.string.rotating_ids_reset_key) { _, _ ->
                val vault = RotatingDiscovery.presenceVault()
                if (vault == null) {
                    Toast.makeText(this, R.string.rotating_ids_reset_off, Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // The vault writes its file; the rebuild it asks for runs on its own thread.
                Thread {
                    val done = runCatching { vault.resetKey() }.getOrDefault(false)
                    if (done) RotatingDiscovery.requestRecognitionRebuild()
                    runOnUiThread {
                        if (isDestroyed) return@runOnUiThread
                        Toast.makeText(
                            this,
                            if (done) R.string.rotating_ids_reset_done else R.string.rotating_ids_reset_off,
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }.start()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** Whether this screen has put the stored neutral-name choice on the adapter. */
    private var neutralNameApplied = false

    /**
     * Once per screen, at start or when the onboarding that asks for it closes: the adapter takes
     * the stored neutral-name choice; a choice that still needs asking renames nothing.
     */
    private fun applyNeutralNameChoice() {
        if (neutralNameApplied || OnboardingState.open) return
        neutralNameApplied = true
        // The onboarding may have stored the choice since this screen resolved the switches.
        refreshFeatureCatalog()
        DiscoverableWhenNeutral.neutralOptionOn = neutralBluetoothName
        val stored = NeutralNameChoice.storedChoice(NeutralNameChoice.settings(this))
        val on = NeutralNameChoice.renameOn(neutralBluetoothName, stored, benchmarkLaunch)
        neutralNameRefused = NeutralBluetoothNameController.apply(this, bluetoothAdapter(), on, everChosen = stored != null).refused
        refreshPrivacySettings()
    }

    private fun canRenameBluetooth(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    private fun refreshNeutralNameRow() {
        val shown = NeutralNameChoice.shown(neutralBluetoothName, canRenameBluetooth(), neutralNameRefused)
        findViewById<MaterialSwitch>(R.id.neutralBluetoothNameSwitch).isChecked = shown.checked
        val adapter = bluetoothAdapter()
        val status = when (shown) {
            NeutralNameChoice.Shown.OFF_NO_PERMISSION -> getString(R.string.neutral_bluetooth_name_off_permission)
            NeutralNameChoice.Shown.OFF_REFUSED -> getString(R.string.neutral_bluetooth_name_off_refused)
            NeutralNameChoice.Shown.ON -> NeutralBluetoothNameController.savedOriginal(this)
                ?.let { getString(R.string.neutral_bluetooth_name_saved, it) }
                ?: getString(R.string.neutral_bluetooth_name_no_saved)
            NeutralNameChoice.Shown.OFF -> null
        }
        findViewById<TextView>(R.id.neutralBluetoothNameStatusText).apply {
            text = status
            isVisible = status != null
        }
        val reuse = runCatching {
            AdvertisingPrivacy.addressReuse(adapter?.isLeExtendedAdvertisingSupported, adapter?.isMultipleAdvertisementSupported)
        }.getOrDefault(AdvertisingPrivacy.AddressReuse.UNKNOWN)
        val advice = AdvertisingPrivacy.neutralNameAdvice(
            Build.VERSION.SDK_INT,
            reuse,
            classicFeatures.requestVisibility || classicFeatures.usesBoundedConnect,
            RotatingDiscoveryFeature.enabled,
            neutralNameRefused,
        )
        findViewById<TextView>(R.id.neutralBluetoothNameDescriptionText).text = getString(R.string.neutral_bluetooth_name_description) +
            "\n" + getString(
            when (advice) {
                AdvertisingPrivacy.NeutralNameAdvice.RECOMMENDED_OLD_ANDROID -> R.string.neutral_name_advice_old_android
                AdvertisingPrivacy.NeutralNameAdvice.RECOMMENDED_LEGACY_CONTROLLER -> R.string.neutral_name_advice_legacy
                AdvertisingPrivacy.NeutralNameAdvice.RECOMMENDED_CLASSIC_IN_USE -> R.string.neutral_name_advice_classic
                AdvertisingPrivacy.NeutralNameAdvice.RECOMMENDED_STACK_REFUSED -> R.string.neutral_name_advice_refused
                AdvertisingPrivacy.NeutralNameAdvice.RECOMMENDED_ROTATING_OFF -> R.string.neutral_name_advice_rotating_off
                AdvertisingPrivacy.NeutralNameAdvice.NOT_NEEDED_FOR_LE -> R.string.neutral_name_advice_not_needed
            },
        )
    }

    /**
     * The switch records the choice and renames the adapter: on hides the name behind "Phone",
     * off restores the saved own name, asking for one when none was ever saved.
     */
    private fun onNeutralNameSwitched(on: Boolean) {
        if (on && !canRenameBluetooth()) {
            requestPermissionsAgain()
            refreshNeutralNameRow()
            return
        }
        val adapter = bluetoothAdapter()
        if (!on && NeutralBluetoothName.needsOwnName(
                NeutralBluetoothNameController.currentName(adapter),
                NeutralBluetoothNameController.savedOriginal(this),
            )
        ) {
            askOwnBluetoothName(adapter)
            return
        }
        NeutralNameChoice.record(NeutralNameChoice.settings(this), on)
        refreshFeatureCatalog()
        DiscoverableWhenNeutral.neutralOptionOn = neutralBluetoothName
        val outcome = NeutralBluetoothNameController.apply(this, adapter, neutralBluetoothName)
        neutralNameRefused = outcome.refused
        when {
            outcome.paused -> Toast.makeText(this, R.string.neutral_bluetooth_name_paused, Toast.LENGTH_LONG).show()
            outcome.restored -> Toast.makeText(this, R.string.neutral_bluetooth_name_restore, Toast.LENGTH_SHORT).show()
        }
        refreshPrivacySettings()
    }

    /** Turning the neutral name off with no own name saved: the person types the name to use. */
    private fun askOwnBluetoothName(adapter: BluetoothAdapter?) {
        val field = EditText(this).apply {
            isSingleLine = true
            setText(NeutralBluetoothName.suggestedOwnName(null, Build.MODEL).orEmpty())
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.neutral_bluetooth_name_own_title)
            .setMessage(R.string.neutral_bluetooth_name_own_needed)
            .setView(padded(field))
            .setPositiveButton(R.string.neutral_bluetooth_name_own_rename_action, null)
            .setNegativeButton(R.string.neutral_bluetooth_name_keep) { _, _ -> refreshNeutralNameRow() }
            .setOnCancelListener { refreshNeutralNameRow() }
            .show()
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val name = field.text.toString()
            if (NeutralBluetoothName.ownName(name.trim()) == null) {
                field.error = getString(R.string.neutral_bluetooth_name_own_invalid)
                return@setOnClickListener
            }
            dialog.dismiss()
            NeutralNameChoice.record(NeutralNameChoice.settings(this), false)
            refreshFeatureCatalog()
            DiscoverableWhenNeutral.neutralOptionOn = neutralBluetoothName
            val renamed = NeutralBluetoothNameController.renameToOwnName(this, adapter, name)
            Toast.makeText(
                this,
                if (renamed) getString(R.string.neutral_bluetooth_name_own_rename, name.trim())
                else getString(R.string.neutral_bluetooth_name_own_failed),
                Toast.LENGTH_LONG,
            ).show()
            refreshPrivacySettings()
        }
    }

    /** A dialog's custom view, inset like the dialog's text. */
    private fun padded(view: View): View {
        val gutter = resources.getDimensionPixelSize(R.dimen.screen_gutter)
        return android.widget.FrameLayout(this).apply {
            setPadding(gutter, gutter / 2, gutter, 0)
            addView(view)
        }
    }

    // ==== Process hooks ==========================================================================

    // Hooks of process-wide objects that only this screen can answer; each is put back on destroy.
    private val callFaultListener: (Any, Throwable) -> Unit = { source, error ->
        log("call_availability_fault: source=${source.javaClass.simpleName} | error=${error.javaClass.simpleName}")
        runOnUiThread { refreshStatusChips() }
    }
    private val quarantineListener: (Boolean) -> Unit = { stuck ->
        log("direct_quarantine: stuck=$stuck")
        runOnUiThread { refreshStatusChips() }
    }

    private fun installProcessHooks() {
        // Reachable for calls or helping to relay them: Android's background limits then matter
        // most. It reads only process-wide switches, so it stays after this screen closes.
        BackgroundReliability.alwaysOnRole = {
            CallReachabilityFeature.enabled || RelayedCallsFeature.helperAllowed(RotatingDiscoveryFeature.enabled)
        }
        CallAvailabilityFaults.listener = callFaultListener
        DirectQuarantineNotice.listener = quarantineListener
        // The verify screen's meet flow finds the phone showing a scanned code through this host.
        MeetBridge.host = meetHost
        VerificationEvents.listener = verificationListener
        // The debug Bluetooth restart is refused while this screen holds a call or a stream.
        BluetoothRestart.busyProbe = busyProbe
        ContextCompat.registerReceiver(
            this,
            callNotificationReceiver,
            IntentFilter(CallNotificationActions.BROADCAST_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(
            this, relayStopReceiver, IntentFilter(RelayedCallsNotification.ACTION), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    private val meetHost by lazy { MeetHost(applicationContext) }

    private fun removeProcessHooks() {
        runCatching { unregisterReceiver(callNotificationReceiver) }
        runCatching { unregisterReceiver(relayStopReceiver) }
        if (CallAvailabilityFaults.listener === callFaultListener) CallAvailabilityFaults.listener = null
        if (DirectQuarantineNotice.listener === quarantineListener) DirectQuarantineNotice.listener = null
        if (MeetBridge.host === meetHost) MeetBridge.host = null
        if (VerificationEvents.listener === verificationListener) VerificationEvents.listener = null
        if (BluetoothRestart.busyProbe === busyProbe) BluetoothRestart.busyProbe = null
    }

    // ==== Helpers ================================================================================

    private fun bluetoothAdapter(): BluetoothAdapter? =
        runCatching { getSystemService(BluetoothManager::class.java)?.adapter }.getOrNull()

    private fun launchExtraKeys(intent: Intent): Set<String> =
        runCatching { intent.extras?.keySet()?.toSet() }.getOrNull().orEmpty()

    private fun log(line: String) {
        runCatching { Log.i(TAG, line) }
    }

    internal companion object {
        /**
         * The function-reference shims extend FunctionReferenceImpl (a `Function<Any?>`), as compiled
         * `::member` references do, so the compiler sees them as functions only through this cast.
         */
        @Suppress("UNCHECKED_CAST")
        fun <F> reference(shim: Any): F = shim as F

        const val TAG = "BluetoothVideo"
        /** The settings preferences, as MeshLiveApplication.snapshotFeatures reads them. */
        const val SETTINGS_PREFERENCES = "bluetooth_video_settings"
        const val TAG_HOME_SCREEN = "screen_home"
        const val TAG_CHATS_SCREEN = "screen_chats"
        /** The settings key of the name people see when this phone calls them (PeerLabelFeature.localName). */
        const val PREF_OWN_NAME = "own_name"
        private const val STATE_TAB = "main_tab"
        /** Debug: the transport experiment DebugBenchmarkCoordinator runs. */
        private const val EXTRA_EXPERIMENT = "test_experiment"
        /** Debug: the experiment's transport, "ble", "gatt" or "classic" (debugTransportOverride). */
        private const val EXTRA_TRANSPORT = "test_transport"
        /** Debug: device-policy ids (or "all") to switch off, comma-separated (parseDevicePolicySwitches). */
        private const val EXTRA_DEVICE_POLICY_OFF = "test_device_policy_off"
        /** Settings > Manual: the next broadcast's resolution label, frame rate and bitrate. */
        private const val PREF_MANUAL_RESOLUTION = "manual_resolution"
        private const val PREF_MANUAL_FPS = "manual_fps"
        private const val PREF_MANUAL_BITRATE_KBPS = "manual_bitrate_kbps"
        /** Settings > Playback: the PlaybackDelayProfile name calls start from. */
        private const val PREF_PLAYBACK_BUFFER = "playback_buffer"
        /** The debug wipe control: the token that `files/debug-emergency-wipe-token` holds. */
        private const val EXTRA_DEBUG_WIPE_TOKEN = "debug_emergency_wipe_token"
        /** The RFCOMM service record name, and CoC listener role, of the call listener. */
        private const val CALL_SERVICE_NAME = "call"
        private const val RING_CHECK_MS = 1_000L
        private const val CHAT_CYCLE_MS = 2_000L
        private const val STREAM_PRESENCE_CONSUMER = "stream_presence"
        private const val REQUEST_READINESS_PERMISSIONS = 42
        private const val REQUEST_MICROPHONE = 43
        private const val REQUEST_WIFI_PERMISSIONS = 44
        /** How often the recovery cover's notice is redrawn while it fades in or holds. */
        private const val RECOVERY_TICK_MS = 50L
        /** The settings key of the title saved in the stream title chooser. */
        private const val PREF_STREAM_TITLE = "stream_title"
        private const val REQUEST_LIVE_MEDIA = 45
        /** How often the live scan's sightings age and the live lists refresh. */
        private const val LIVE_SCAN_TICK_MS = 2_000L

        /** Bottom-navigation item of each tab. */
        val NAV_ITEMS = mapOf(
            MainTab.LIVE to R.id.navLive,
            MainTab.CALLS to R.id.navCalls,
            MainTab.CHATS to R.id.navChats,
            MainTab.CONTACTS to R.id.navContacts,
            MainTab.SETTINGS to R.id.navSettings,
        )

        /** The settings rows that open a page. */
        private val SETTINGS_ROWS = mapOf(
            R.id.settingsRowVideo to SettingsPage.VIDEO,
            R.id.settingsRowPrivacy to SettingsPage.PRIVACY,
            R.id.settingsRowCalls to SettingsPage.CALLS,
            R.id.settingsRowShare to SettingsPage.SHARE,
            R.id.advancedRowConnection to SettingsPage.CONNECTION,
            R.id.advancedRowManual to SettingsPage.MANUAL,
            R.id.advancedRowPlayback to SettingsPage.PLAYBACK,
            R.id.advancedRowExperiments to SettingsPage.EXPERIMENTS,
            R.id.advancedRowHelp to SettingsPage.HELP,
        )

        /** The rows shown only with advanced settings on. */
        private val ADVANCED_ROWS = SETTINGS_ROWS.filterKeys {
            it == R.id.advancedRowConnection || it == R.id.advancedRowManual || it == R.id.advancedRowPlayback ||
                it == R.id.advancedRowExperiments
        }

        /** The connection page's switches: the connectivity group less Wi-Fi and sharing the app. */
        private val CONNECTION_FEATURES =
            ConnectivityFeatures.all - ConnectivityFeatures.wifi.toSet() - ConnectivityFeatures.shareAppNearby

        /** The status chip (view_status_chip) in each tab's top bar. */
        private val STATUS_CHIPS = listOf(
            R.id.tabStatusNearby,
            R.id.tabStatusReceiver,
            R.id.tabStatusCalls,
            R.id.tabStatusContacts,
            R.id.tabStatusSettings,
        )
    }
}
