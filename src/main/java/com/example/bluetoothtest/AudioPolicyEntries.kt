/*
 * Assembles a fixed catalogue of audio device-policy records that the rest of the program reads
 * through entries. PolicySource values come first. Then come six accepted records that carry
 * effect mappings, and five proposals that carry no effects and are marked proposed and
 * EXPERIMENTAL. Two private functions share their names with the DevicePolicyEntry and
 * PolicySource constructors: they take this file's own parameter names and pass them on under the
 * real field names. Everything is immutable and built once, in declaration order, so sources must
 * precede the lists that cite them and the combined list must come last.
 */
package com.example.bluetoothtest

/**
 * As a Kotlin object, its properties are set up once, when the object is first accessed, and the
 * JVM class initializer runs them from top to bottom. The layout below is order-sensitive because
 * each non-const val may only read values declared above it.
 */
object AudioPolicyEntries {
    /**
     * Serves as the single review stamp for the whole catalogue. Every accepted record passes it
     * as lastReviewed and proposal() passes it for each proposal, so editing this one constant
     * re-dates all eleven records together. Because it is const, it is inlined at compile time and
     * plays no part in initialization order.
     */
    private const val REVIEWED = "2026-10-14"

    /**
     * Holds a DeviceMatcher built with only its default arguments and shared by eight records: all
     * six accepted ones plus the capture-source-fallback and complexity-governor proposals. The
     * three narrowed proposals build their own matcher instead: Exynos with sdkMax 31, sdkMin 31,
     * and the ONE_UI skin. It is the first non-const property, so it is ready before any list
     * below refers to it.
     */
    private val ALL = DeviceMatcher()

    // --- Sources -----------------------------------------------------------------------

    private val FOCUS_ANDROID15 = PolicySource(
        kind = PolicySourceKind.PLATFORM_DOC,
        url = "https://developer.android.com/about/versions/15/behavior-changes-15#audio-focus",
        claim = "Apps targeting Android 15 can request audio focus only while they are the top " +
            "app or run a foreground service; otherwise requestAudioFocus returns " +
            "AUDIOFOCUS_REQUEST_FAILED",
    )

    /**
     * Is cited only by the audio-focus record, next to FOCUS_ANDROID15 and AUDIO_MODE, and its
     * note backs that record's choice to accept delayed focus. Like every source here, it is built
     * through the private PolicySource helper, so url ends up in the reference field and claim in
     * the note field.
     */
    private val FOCUS_GUIDE = PolicySource(
        kind = PolicySourceKind.PLATFORM_DOC,
        url = "https://developer.android.com/media/optimize/audio-focus#delayed-focus",
        claim = "AUDIOFOCUS_REQUEST_DELAYED with setAcceptsDelayedFocusGain(true): the system " +
            "grants focus later through the listener (for example after a phone call); a " +
            "FAILED request never produces a later callback",
    )

    /**
     * Is cited only by the audio-focus record, whose behaviour text holds the call only for the
     * call-related modes named in this note. The API_REFERENCE kind marks a single-method
     * reference page, as opposed to the PLATFORM_DOC guides above.
     */
    private val AUDIO_MODE = PolicySource(
        kind = PolicySourceKind.API_REFERENCE,
        url = "https://developer.android.com/reference/android/media/AudioManager#getMode()",
        claim = "getMode() returns the current audio mode: MODE_IN_CALL during a cellular call, " +
            "MODE_RINGTONE while ringing, MODE_CALL_SCREENING, MODE_IN_COMMUNICATION for VoIP; " +
            "no permission needed",
    )

    /**
     * Is shared by two accepted records: effect-state logging and the echo-risk hint. One source
     * value can sit in several sources lists, because each list just holds a reference to the same
     * immutable object.
     */
    private val AEC_API = PolicySource(
        kind = PolicySourceKind.API_REFERENCE,
        url = "https://developer.android.com/reference/android/media/audiofx/AcousticEchoCanceler",
        claim = "An AEC may be inserted by default on VOICE_COMMUNICATION capture; call " +
            "getEnabled() to check the default state",
    )

    /**
     * Is cited only by the effect-state logging record, alongside AEC_API, CDD_AEC and
     * WEBRTC_EFFECTS. Its PLATFORM_DOC kind marks a platform implementation guide rather than an
     * API page.
     */
    private val PRE_PROCESSING = PolicySource(
        kind = PolicySourceKind.PLATFORM_DOC,
        url = "https://source.android.com/docs/core/audio/implement-pre-processing",
        claim = "Vendors declare input pre-processing (AEC/NS/AGC) per audio source in " +
            "audio_effects.xml",
    )

    /**
     * Has the CDD kind and is cited by two records: effect-state logging and the echo-risk hint.
     * Both records deal with whether an echo canceller is present on capture.
     */
    private val CDD_AEC = PolicySource(
        kind = PolicySourceKind.CDD,
        url = "https://source.android.com/docs/compatibility/13/android-13-cdd#544_acoustic_echo_canceler",
        claim = "CDD 5.4.4: an AEC SHOULD be applied to VOICE_COMMUNICATION capture and is " +
            "STRONGLY RECOMMENDED to be exposed through AcousticEchoCanceler.isAvailable(); it " +
            "is not required",
    )

    /**
     * Is cited only by the effect-state logging record. That record keeps enabled the software AEC
     * that this note describes another stack skipping, and it names this difference in its
     * behaviour text.
     */
    private val WEBRTC_EFFECTS = PolicySource(
        kind = PolicySourceKind.GOOGLE_OPEN_SOURCE,
        url = "https://webrtc.googlesource.com/src/+/42995c384b59f0da002a6078d4a0320af39a16b8/sdk/android/src/java/org/webrtc/audio/WebRtcAudioEffects.java",
        claim = "WebRTC skips the AOSP software AEC/NS (UUIDs bb392ec0-... and c06c8400-...) " +
            "because it ships a better software canceler; MeshLive has none, so it keeps them " +
            "(BACKLOG conflict K2)",
    )

    /**
     * Is cited by the capture-watchdog record and by the capture-source-fallback proposal. Both
     * keep platform silencing, which yields zeros rather than a stopped stream, separate from a
     * blank capture that triggers their own thresholds.
     */
    private val SHARING_INPUT = PolicySource(
        kind = PolicySourceKind.PLATFORM_DOC,
        url = "https://developer.android.com/media/platform/sharing-audio-input",
        claim = "From Android 10 a lower-priority capture is silenced (zeros) rather than " +
            "stopped when another app takes the input; the app can observe it with an " +
            "AudioRecordingCallback",
    )

    /**
     * Is cited only by the capture-watchdog record. In that record, a platform report that the
     * client is silenced produces a notice at once, instead of waiting for the 8 s or 30 s
     * blank-capture thresholds.
     */
    private val CLIENT_SILENCED = PolicySource(
        kind = PolicySourceKind.API_REFERENCE,
        url = "https://developer.android.com/reference/android/media/AudioRecordingConfiguration#isClientSilenced()",
        claim = "isClientSilenced(): true when the client's capture is currently silenced by " +
            "the platform (API 29)",
    )

    /**
     * Is cited only by the capture-watchdog record, whose behaviour text names the microphone
     * privacy switch as one of the causes of platform silencing.
     */
    private val SENSOR_PRIVACY = PolicySource(
        kind = PolicySourceKind.API_REFERENCE,
        url = "https://developer.android.com/reference/android/hardware/SensorPrivacyManager#supportsSensorToggle(int)",
        claim = "supportsSensorToggle(Sensors.MICROPHONE): whether the phone has a user-facing " +
            "microphone privacy toggle (API 31)",
    )

    /**
     * Has the GOOGLE_OPEN_SOURCE kind. It is cited by the capture-watchdog record, for its two
     * start retries 250 ms apart, and by the capture-source-fallback proposal. Its single note
     * gathers several related issue reports.
     */
    private val OBOE_START = PolicySource(
        kind = PolicySourceKind.GOOGLE_OPEN_SOURCE,
        url = "https://github.com/google/oboe/issues/1427",
        claim = "Redmi: capture start fails (HAL start_input_stream -22) while an assistant " +
            "holds the input; also Oboe #2123 (Galaxy A15 VOICE_COMMUNICATION blank) and " +
            "#1526 (Exynos MMAP silence)",
    )

    /**
     * Is the sole source of the off-main-thread proposal. That proposal's matcher narrows it to
     * Exynos phones at SDK 31 or below, which matches the chip family this note reports.
     */
    private val OBOE_ANR = PolicySource(
        kind = PolicySourceKind.GOOGLE_OPEN_SOURCE,
        url = "https://github.com/google/oboe/issues/1216",
        claim = "Galaxy M30s/M31/Note10 Lite (Exynos 9611): ANR in an ioctl on stream open/stop; " +
            "#1474 adds Pixel 5, Vivo, S20 5G, Redmi, Oppo; Google's reply: do all audio calls " +
            "off the UI thread in a command queue",
    )

    /**
     * Is cited only by the echo-risk hint record, together with CDD_AEC and AEC_API, so that
     * record has three sources.
     */
    private val OBOE_ECHO = PolicySource(
        kind = PolicySourceKind.GOOGLE_OPEN_SOURCE,
        url = "https://github.com/google/oboe/issues/1405",
        claim = "Echo with VOICE_COMMUNICATION on several Samsung, OnePlus and Motorola phones; " +
            "the CDD only says AEC SHOULD exist",
    )

    /**
     * Is cited only by the route-result record. That record tries one device after another, and
     * this relies on the false return described in this note.
     */
    private val SET_COMM_DEVICE = PolicySource(
        kind = PolicySourceKind.API_REFERENCE,
        url = "https://developer.android.com/reference/android/media/AudioManager#setCommunicationDevice(android.media.AudioDeviceInfo)",
        claim = "setCommunicationDevice returns false when the device is not available or the " +
            "request is rejected; OnCommunicationDeviceChangedListener reports a changed or " +
            "cleared device (API 31)",
    )

    /**
     * Has the VENDOR_DOC kind. It is cited by the route-result record and by the mode-change-wait
     * proposal, the two places that follow the routing sequence listed in this note.
     */
    private val SIGNAL_ROUTING = PolicySource(
        kind = PolicySourceKind.VENDOR_DOC,
        url = "https://github.com/signalapp/Signal-Android/tree/main/app/src/main/java/org/thoughtcrime/securesms/webrtc/audio",
        claim = "FullSignalAudioManagerApi31: focus, mode (waits for OnModeChangedListener), " +
            "setCommunicationDevice with a re-pick on false, ignores devices named ' Watch', " +
            "AudioDeviceCallback re-assert, clear and restore on stop",
    )

    /**
     * Is the sole source of the USB-headset MODE_NORMAL proposal. That proposal matches any ONE_UI
     * phone, which is wider than the model list in this note, and its confidence note says so. It
     * is the only proposal that passes PolicyConfidence.LOW instead of the MEDIUM default.
     */
    private val TWILIO_USB = PolicySource(
        kind = PolicySourceKind.VENDOR_DOC,
        url = "https://github.com/twilio/audioswitch",
        claim = "AudioDeviceManager: Samsung Galaxy S9/S21 (SM-G960, SM-G99x) route a USB " +
            "headset only in MODE_NORMAL, so with the speaker off and a USB headset present it " +
            "sets MODE_NORMAL",
    )

    /**
     * Has the AOSP_SOURCE kind and is the sole source of the Opus encoder fallback record, which
     * is marked OFFICIAL on this one source.
     */
    private val AOSP_OPUS_ENCODER = PolicySource(
        kind = PolicySourceKind.AOSP_SOURCE,
        url = "https://android.googlesource.com/platform/frameworks/av/+/refs/tags/android-12.0.0_r1/media/codec2/components/opus/C2SoftOpusEnc.cpp",
        claim = "The only AOSP MediaCodec Opus encoder: OPUS_APPLICATION_AUDIO, no FEC; CDD " +
            "5.1.1 [C-1-3] makes an Opus encoder mandatory with a microphone, so absence is " +
            "rare and configure failure is the realistic case",
    )

    /**
     * Is the sole source of the complexity-governor proposal. For example, that proposal uses a 20
     * ms frame and a 25% threshold, so an average encode time above 5 ms per frame steps the
     * native encoder from complexity 10 to 8, and a later excess steps it from 8 to 5.
     */
    private val WEBRTC_COMPLEXITY = PolicySource(
        kind = PolicySourceKind.GOOGLE_OPEN_SOURCE,
        url = "https://webrtc.googlesource.com/src/+/refs/heads/main/modules/audio_coding/codecs/opus/audio_encoder_opus.cc",
        claim = "WebRTC lowers the Opus complexity on mobile (default 5 on Android, 9 on " +
            "desktop) to save CPU",
    )

    /**
     * Becomes the evidence of every record, accepted or proposed, in the form listOf(NO_RUN). Each
     * evidence list therefore has exactly one element until a record is given its own. As a const,
     * it is inlined where it is used.
     */
    private const val NO_RUN =
        "none: no benchmark run has exercised this condition; unit tests cover the decision"

    // --- Accepted entries ----------------------------------------------------------------

    private val acceptedEntries = listOf(
        DevicePolicyEntry(
            id = "android15-audio-focus-requires-top-or-fgs",
            title = "Audio-focus refusal is a cellular call only with call evidence",
            matcher = ALL,
            classificationMappings = listOf(AudioFocusRefusalClassification),
            behaviour = "A refused or delayed call audio-focus request holds the call only when " +
                "AudioManager.getMode() is IN_CALL, RINGTONE or CALL_SCREENING (or the telephony " +
                "state, when permitted, is not idle). Any other refusal, such as Android 15's " +
                "top-app-or-foreground-service rule, is logged as focus=failed_not_foreground, " +
                "does not hold, and is retried once when the call's foreground service holds or " +
                "after 1 s. Delayed focus is accepted so the platform grants it after a call.",
            sources = listOf(FOCUS_ANDROID15, FOCUS_GUIDE, AUDIO_MODE),
            sourceStatus = PolicySourceStatus.OFFICIAL,
            testedOn = listOf(NO_RUN),
            confidence = PolicyConfidence.HIGH,
            lastReviewed = REVIEWED,
            hypothesisDemoted = "CallAudioFocus.request() held the call on any " +
                "AUDIOFOCUS_REQUEST_FAILED (a failed request gets no later callback, so a wrong " +
                "hold lasted the whole call)",
            notes = "The Android 15 rule and the API behaviour are official; no owned phone has " +
                "shown a refusal yet (S24 on Android 16 is the test: answer a relayed call from " +
                "the notification while backgrounded). A real cellular call must still hold: " +
                "gated by the call audio mode.",
            area = AUDIO_POLICY_AREA,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            rollback = "The former rule: every refused request holds the call",
        ),
        DevicePolicyEntry(
            id = "audio-effect-default-state-logging",
            title = "Log capture-effect default state before enabling; keep the AOSP software AEC",
            matcher = ALL,
            classificationMappings = listOf(AudioEffectStateLogging),
            behaviour = "Before enabling AEC, NS and AGC the app reads each effect's default " +
                "enabled state, descriptor UUID, implementor and control ownership and logs them " +
                "with the setEnabled status in BENCHMARK audio_capture (effectState=). No effect " +
                "is switched off and the AOSP software AEC stays enabled; WebRTC's skip rule is " +
                "not adopted because MeshLive has no software echo canceller of its own " +
                "(user question Q-N4).",
            sources = listOf(AEC_API, PRE_PROCESSING, CDD_AEC, WEBRTC_EFFECTS),
            sourceStatus = PolicySourceStatus.OFFICIAL,
            testedOn = listOf(NO_RUN),
            confidence = PolicyConfidence.HIGH,
            lastReviewed = REVIEWED,
            hypothesisDemoted = "MicrophoneOpusEncoder logged only the implementor and the " +
                "final state",
            notes = "Logging only; no behaviour change. Whether the AOSP software AEC helps or " +
                "hurts a given phone is unmeasured: an echo-return-loss test on the six phones " +
                "is the pending measurement.",
            area = AUDIO_POLICY_AREA,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            rollback = "The former log line (implementor and final state only)",
        ),
        DevicePolicyEntry(
            id = CAPTURE_WATCHDOG_ENTRY_ID,
            title = "Capture start retry, silence notice and dead-object rebuild",
            matcher = ALL,
            classificationMappings = listOf(AudioCaptureSilenceWatchdog(3, 2000L)),
            behaviour = "A failed AudioRecord start is retried twice (250 ms apart) on the " +
                "capture thread before the call ends. Two seconds of digital silence are an " +
                "episode: when the platform reports the client silenced (another app, or the " +
                "microphone privacy switch) it is told at once; a blank capture is told only " +
                "when the stream carried no signal since the recorder started (8 s) or one " +
                "zero run lasts 30 s, because noise suppression outputs exact zeros in a quiet " +
                "room (test_capture_silence_evidence=false: the old 2 s notice). " +
                "ERROR_DEAD_OBJECT rebuilds the recorder and effects up to three times. " +
                "Changing the capture source is a separate Experimental arm " +
                "(test_capture_source_fallback, default off).",
            sources = listOf(SHARING_INPUT, CLIENT_SILENCED, SENSOR_PRIVACY, OBOE_START),
            sourceStatus = PolicySourceStatus.PARTIAL,
            testedOn = listOf(NO_RUN),
            confidence = PolicyConfidence.MEDIUM,
            lastReviewed = REVIEWED,
            hypothesisDemoted = "MicrophoneOpusEncoder threw at the first failed start and at " +
                "any read error, ending the call",
            notes = "The platform behaviour is official; which owned phones show a blocked " +
                "start or blank capture is unknown (Redmi with an assistant, Galaxy A15 " +
                "VOICE_COMMUNICATION are third-party reports). The thresholds are ours. The " +
                "2 s one alone misfired: Samsung S24 and M31 VOICE_COMMUNICATION in a quiet " +
                "room gave 16-34 zero episodes per 4-minute call, each ending by itself, and " +
                "6-8 false notices (2026-10-20).",
            area = AUDIO_POLICY_AREA,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            rollback = "The former behaviour: an immediate error ends the call; no silence detection",
        ),
        DevicePolicyEntry(
            id = ECHO_HINT_ENTRY_ID,
            title = "Echo-risk hint when the loudspeaker is used without an effective AEC",
            matcher = ALL,
            classificationMappings = listOf(EchoRiskHint),
            behaviour = "About one second into a call, if call audio plays from the loudspeaker " +
                "and neither the app's own AcousticEchoCanceler nor the framework's recording " +
                "effect list shows an AEC, the user sees one hint to use the earpiece or a " +
                "headset. No software echo canceller is added (question Q-N4: measure first).",
            sources = listOf(CDD_AEC, AEC_API, OBOE_ECHO),
            sourceStatus = PolicySourceStatus.PARTIAL,
            testedOn = listOf(NO_RUN),
            confidence = PolicyConfidence.MEDIUM,
            lastReviewed = REVIEWED,
            hypothesisDemoted = "new (no echo diagnostics existed)",
            notes = "Detection of 'no effective AEC' relies on the effect list; a phone whose " +
                "HAL cancels echo without listing it would get an unnecessary hint. The hint " +
                "is advice only. Needs the root hook that shows it.",
            area = AUDIO_POLICY_AREA,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            rollback = "No hint",
        ),
        DevicePolicyEntry(
            id = "call-route-set-result-and-reassert",
            title = "Check setCommunicationDevice's result, ignore watches, re-assert a changed route",
            matcher = ALL,
            classificationMappings = listOf(CallRouteResultCheck),
            behaviour = "On Android 12+ the call tries every communication device of the wanted " +
                "kind until setCommunicationDevice accepts one, never offers a device whose name " +
                "contains ' Watch', and re-applies the call's choice when the platform or " +
                "another app changes or clears it (at most 3 times in 10 s). Bluetooth headsets " +
                "remain behind their existing experimental switch.",
            sources = listOf(SET_COMM_DEVICE, SIGNAL_ROUTING),
            sourceStatus = PolicySourceStatus.PARTIAL,
            testedOn = listOf(NO_RUN),
            confidence = PolicyConfidence.MEDIUM,
            lastReviewed = REVIEWED,
            hypothesisDemoted = "PrivateCallAudioSession tried one device once and fell back to " +
                "the platform's choice on false",
            notes = "The API contract is official; the sequence is Signal's production flow. " +
                "Not yet run on a phone: the re-assert could fight an OEM that moves the route " +
                "itself, hence the rate limit and the control arm test_audio_route_reassert=false.",
            area = AUDIO_POLICY_AREA,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            rollback = "The first matching device is tried once; no re-assert",
        ),
        DevicePolicyEntry(
            id = OPUS_ENCODER_FALLBACK_ID,
            title = "Bundled libopus when the MediaCodec Opus encoder cannot be created",
            matcher = ALL,
            classificationMappings = listOf(OpusEncoderNativeFallback),
            behaviour = "If findEncoderForFormat finds no Opus encoder or configure fails, the " +
                "microphone encoder uses the bundled libopus (requested=mediacodec, " +
                "effective=native is logged) instead of ending the call or stream audio.",
            sources = listOf(AOSP_OPUS_ENCODER),
            sourceStatus = PolicySourceStatus.OFFICIAL,
            testedOn = listOf(NO_RUN),
            confidence = PolicyConfidence.MEDIUM,
            lastReviewed = REVIEWED,
            hypothesisDemoted = "MicrophoneOpusEncoder threw 'This phone has no Opus audio encoder'",
            notes = "Only runs after a failure, so it cannot change a working phone. The " +
                "receiving side already decodes the native encoder's codec-config block (call " +
                "experiment callNativeOpus); stream audio from the native encoder has not been " +
                "played back on a second phone.",
            area = AUDIO_POLICY_AREA,
            validation = PolicyValidation.UPSTREAM_DOCUMENTED,
            rollback = "The error ends the call or stream audio as before",
        ),
    )

    // --- Proposed (all Experimental, default off) ----------------------------------------

    private fun proposal(
        id: String,
        title: String,
        matcher: DeviceMatcher,
        behaviour: String,
        sources: List<PolicySource>,
        confidenceNote: String,
        confidence: PolicyConfidence = PolicyConfidence.MEDIUM,
    ) = DevicePolicyEntry(
        id = id,
        title = title,
        matcher = matcher,
        classificationMappings = emptyList(),
        behaviour = behaviour,
        sources = sources,
        sourceStatus = PolicySourceStatus.PARTIAL,
        testedOn = listOf(NO_RUN),
        area = AUDIO_POLICY_AREA,
        confidence = confidence,
        lastReviewed = REVIEWED,
        hypothesisDemoted = "Proposal (Experimental arm, default off)",
        proposedForExperiment = true,
        notes = confidenceNote,
        validation = PolicyValidation.EXPERIMENTAL,
        rollback = "The switch is off by default; the former behaviour runs",
    )

    /**
     * Contains five proposals, each built through proposal(). Each therefore gets empty effects,
     * PARTIAL source status, proposed set to true, EXPERIMENTAL validation and the same fallback
     * text. Confidence stays MEDIUM except for the USB-headset proposal, which passes LOW. Three
     * proposals narrow their matcher and two use ALL. Their order here is the order in which they
     * follow the accepted records in entries.
     */
    private val proposedEntries = listOf(
        proposal(
            id = "audio-capture-source-fallback-chain",
            title = "Relax the capture source VOICE_COMMUNICATION -> MIC -> CAMCORDER " +
                "after confirmed silence",
            matcher = ALL,
            behaviour = "Switch test_capture_source_fallback (default off). After a confirmed " +
                "blank capture (no signal since start for 8 s or a 30 s zero run; 2 s of " +
                "zeros with test_capture_silence_evidence=false) that the platform does not " +
                "attribute to silencing, the recorder is rebuilt on the next source; the " +
                "platform AEC is lost (requested != effective is logged). Never used in " +
                "benchmarks.",
            sources = listOf(SHARING_INPUT, OBOE_START),
            confidenceNote = "Linphone and Oboe reports show the chain helps some phones; none " +
                "of the six owned phones is known to need it, and the loss of echo control is " +
                "a real cost.",
        ),
        proposal(
            id = "audio-off-main-thread-commands",
            title = "Run audio teardown and the opt-in start off the main thread " +
                "(M31 audio ANR class)",
            matcher = DeviceMatcher(socFamilies = setOf(SocFamily.EXYNOS), sdkMax = 31),
            behaviour = "Switch test_audio_off_main (default off). AudioRecord/AudioManager " +
                "teardown and MicrophoneOpusEncoder.startOffMain run on one serialized command " +
                "thread. Commands are always timed and logged (BENCHMARK audio_command) with a " +
                "3 s stall watchdog.",
            sources = listOf(OBOE_ANR),
            confidenceNote = "Third-party ANR reports on Exynos 9611 phones; no ANR is recorded " +
                "on the owned M31. The M31 50-cycle call start/stop test decides whether to " +
                "promote it.",
        ),
        proposal(
            id = "call-audio-mode-change-wait",
            title = "Wait for OnModeChangedListener before setCommunicationDevice (API 31+)",
            matcher = DeviceMatcher(sdkMin = 31),
            behaviour = "Switch test_audio_mode_change_wait (default off). After " +
                "setMode(IN_COMMUNICATION) the call waits up to 500 ms for the platform's mode " +
                "callback, as Signal does. Blocks the calling thread for that time.",
            sources = listOf(SIGNAL_ROUTING),
            confidenceNote = "Signal's production order; no local phone has shown a route set " +
                "too early.",
        ),
        proposal(
            id = "call-usb-headset-mode-normal",
            title = "MODE_NORMAL for a USB headset on One UI (Twilio S9/S21 workaround)",
            matcher = DeviceMatcher(skins = setOf(OemSkin.ONE_UI)),
            behaviour = "Switch test_audio_usb_headset_mode_normal (default off). With a USB " +
                "headset plugged in and the speaker not requested, the call uses MODE_NORMAL " +
                "instead of MODE_IN_COMMUNICATION.",
            sources = listOf(TWILIO_USB),
            confidenceNote = "Twilio's list is two Galaxy families matched by model; this is " +
                "wider (any One UI phone) and has never been run with a USB headset. Needs a " +
                "USB-headset hardware test before any promotion.",
            confidence = PolicyConfidence.LOW,
        ),
        proposal(
            id = "opus-complexity-governor",
            title = "Step the native Opus encoder complexity 10 -> 8 -> 5 from measured " +
                "encode time",
            matcher = ALL,
            behaviour = "Switch test_audio_complexity_governor (default off). The native call " +
                "encoder is recreated at a lower complexity when the per-frame encode time " +
                "averages above 25% of the 20 ms frame. The bitrate never changes; MediaCodec " +
                "encoders cannot be changed mid-call.",
            sources = listOf(WEBRTC_COMPLEXITY),
            confidenceNote = "Complexity 10 was chosen for speech quality (PESQ gain at " +
                "24-32 kbps); a slower phone may need the ladder, none of the owned phones is " +
                "known to. Recreating the encoder restarts its prediction state.",
        ),
    )

    /**
     * Is the only public member: the six accepted records followed by the five proposals, eleven
     * in all, joined by the plus operator into a new list. It must stay below both lists, because
     * the object's properties are initialized in declaration order.
     */
    val entries: List<DevicePolicyEntry> = acceptedEntries + proposedEntries

    /**
     * This file's words for the fields of [DevicePolicyEntry]: classificationMappings are the
     * effects, testedOn the evidence, lastReviewed the review date, hypothesisDemoted the origin (the
     * former rule), notes the confidence note, rollback the fallback, proposedForExperiment marks a
     * proposal.
     */
    private fun DevicePolicyEntry(
        id: String,
        title: String,
        matcher: DeviceMatcher,
        classificationMappings: List<DevicePolicyEffect>,
        behaviour: String,
        sources: List<PolicySource>,
        sourceStatus: PolicySourceStatus,
        testedOn: List<String>,
        confidence: PolicyConfidence,
        lastReviewed: String,
        hypothesisDemoted: String,
        notes: String,
        area: PolicyArea,
        validation: PolicyValidation,
        rollback: String,
        proposedForExperiment: Boolean = false,
    ) = com.example.bluetoothtest.DevicePolicyEntry(
        id = id,
        title = title,
        matcher = matcher,
        effects = classificationMappings,
        behaviour = behaviour,
        sources = sources,
        sourceStatus = sourceStatus,
        evidence = testedOn,
        confidence = confidence,
        reviewed = lastReviewed,
        origin = hypothesisDemoted,
        proposed = proposedForExperiment,
        confidenceNote = notes,
        area = area,
        validation = validation,
        fallback = rollback,
    )

    /** This file's words for the fields of [PolicySource]: url is the reference, claim the note. */
    private fun PolicySource(kind: PolicySourceKind, url: String, claim: String) =
        com.example.bluetoothtest.PolicySource(kind = kind, reference = url, note = claim)
}
