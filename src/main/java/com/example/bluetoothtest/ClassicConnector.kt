/*
 * Connects to a Classic Bluetooth peer by building an ordered list of candidate devices and trying
 * each until one opens, completes the caller's handshake and passes the identity checks. connect
 * only wraps connectPlanned in an optional pairing-request watch. connectPlanned picks the
 * candidate plan and the timeout rules, runs attempt, may run one inquiry fallback, and turns the
 * last failure into the exception the caller sees. attempt drives the candidate loop, reports
 * progress, forgets disproved learned addresses and records the winning address.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.Locale

/**
 * Builds and opens the ordered Classic candidate plan for a peer.
 *
 * Every candidate socket must complete the handshake (and, where requested,
 * the link identity check) before it is returned. When the plan cannot
 * resolve the peer on a bond-free device, one bounded Classic inquiry is
 * tried; an unresolved peer ends in [ClassicPeerUnresolvedException].
 */
object ClassicConnector {
    /** Duration of the fallback Classic inquiry. */
    private const val INQUIRY_MS = 13_000L
    /** Keep fallback discovery bounded. */
    private const val INQUIRY_CANDIDATES = 4

    /** A connected, handshaken candidate plus the known-good attempt kind. */
    class Connected(
        val socket: BluetoothSocket,
        val session: SecureBluetoothSession,
        val kind: ClassicCandidateKind,
    )

    /**
     * Try the planned candidates in order. [handshake] opens and
     * protocol-handshakes one socket; the resulting session is identity-checked
     * and then passed to [verify].
     */
    fun connect(
        context: Context,
        adapter: BluetoothAdapter,
        discovered: BluetoothDevice,
        announcedPrefix: ByteArray?,
        role: ClassicRole,
        verifyLinkPrefix: Boolean,
        totalBudgetMs: Long,
        allowInquiry: Boolean,
        isCancelled: () -> Boolean,
        onSocket: (BluetoothSocket) -> Unit,
        handshake: (BluetoothSocket) -> SecureBluetoothSession,
        verify: (SecureBluetoothSession) -> Unit = {},
        onStatus: (String) -> Unit = {},
        exactDeviceOnly: Boolean = false,
    ): Connected {
        // When the policy enables pairing-request logging, watch the whole connect.
        val policy = CocPolicy.current()
        // Only policy entries with no component are read, so the effects here apply to the whole
        // connect and not to one component.
        val debugEffects = policy.active
            .filter { it.component == null }
            .flatMap { it.effects }
        val pairingWatch = if (debugEffects.any {
                it is ClassicPairingRequestLogging
            }
        ) ClassicPairingWatch.start(context, role.label) else null
        // The try/finally closes the watch on success, failure and cancellation alike, and the
        // watch is started before any socket is created.
        return try {
            connectPlanned(
                context, adapter, discovered, announcedPrefix, role,
                verifyLinkPrefix, totalBudgetMs, allowInquiry, isCancelled,
                onSocket, handshake, verify, onStatus, exactDeviceOnly,
        )
        } finally {
            pairingWatch?.close()
        }
    }

    /**
     * Takes the same inputs as connect. It returns only a socket that is connected, handshaken and
     * verified; otherwise it throws once the planned candidates and any inquiry are used up.
     */
    private fun connectPlanned(
        context: Context,
        adapter: BluetoothAdapter,
        discovered: BluetoothDevice,
        announcedPrefix: ByteArray?,
        role: ClassicRole,
        verifyLinkPrefix: Boolean,
        totalBudgetMs: Long,
        allowInquiry: Boolean,
        isCancelled: () -> Boolean,
        onSocket: (BluetoothSocket) -> Unit,
        handshake: (BluetoothSocket) -> SecureBluetoothSession,
        verify: (SecureBluetoothSession) -> Unit,
        onStatus: (String) -> Unit,
        exactDeviceOnly: Boolean,
    ): Connected {
        val bondFree = ClassicFeatures.current.bondFree
        // Devices without bounded connect use the legacy plan: no learned or debug addresses,
        // per-role timeouts and no unresolved-peer handling.
        val legacy = !ClassicFeatures.current.usesBoundedConnect
        // A head-to-head connect has an announced prefix but no link-prefix check, so the
        // address-book lookups below are skipped.
        val headToHead = announcedPrefix != null && !verifyLinkPrefix
        // Any exception from reading the bonded devices, such as a missing permission, gives an
        // empty list rather than failing the connect.
        val bonded = runCatching { adapter.bondedDevices?.toList().orEmpty() }
            .getOrDefault(emptyList())
        // Without an announced prefix there is nothing to match against, so the only candidate is
        // the discovered device itself, tagged DEBUG.
        val plan = if (announcedPrefix == null) {
            listOf(ClassicCandidate(discovered, ClassicCandidateKind.DEBUG))
        } else if (legacy) {
            legacyClassicCandidatePlan(
                role,
                discovered,
                bonded,
                BluetoothDevice::getAddress,
                { device -> runCatching { device.name }.getOrNull() },
                ::classicCandidateCanHostApp,
                { candidate ->
                    runCatching { candidate.uuids }
                        .getOrNull()
                        .orEmpty()
                        .any { it.uuid == ClassicTransport.APP_SERVICE.serviceUuid }
                },
            )
        } else {
            classicCandidatePlan(
                discovered = discovered,
                bonded = bonded,
                address = { it.address },
                name = { device -> runCatching { device.name }.getOrNull() },
                canHostApp = ::classicCandidateCanHostApp,
                advertisesAppService = { device ->
                    runCatching { device.uuids }
                        .getOrNull()
                        .orEmpty()
                        .any { it.uuid == ClassicTransport.APP_SERVICE.serviceUuid }
                },
                learned = if (headToHead) {
                    null
                } else {
                    // remoteDevice turns a malformed stored address into null, so a bad
                    // address-book entry just leaves this slot empty.
                    ClassicAddressBook.lookup(announcedPrefix)?.let { remoteDevice(adapter, it) }
                },
                debugOverride = if (headToHead) {
                    null
                } else {
                    ClassicAddressBook.debugOverride(announcedPrefix)
                        ?.let { remoteDevice(adapter, it) }
                },
                discoveredIsRandomAddress = classicScanAddressIsRandom(discovered),
            )
        }
        val boundedPlan = if (exactDeviceOnly) {
            classicExactDevicePlan(plan)
        } else {
            plan
        }
        // Only non-legacy plans built from an announced prefix can count as unresolved, and only
        // that case may trigger the inquiry fallback and ClassicPeerUnresolvedException.
        val unresolved = !legacy && announcedPrefix != null &&
            classicPlanIsUnresolved(boundedPlan)
        // Addresses are logged as their last five characters, so "12:34:56:78:9A:BC" appears as
        // "...9A:BC".
        Log.i("BluetoothVideo", "Classic connect plan | role=${role.label} | secure=${classicRoleUsesSecureRfcomm(role, bondFree)} | bondFree=$bondFree | legacy=$legacy | unresolved=$unresolved | candidates=${boundedPlan.joinToString(",") { "${it.kind.label}:...${it.device.address.takeLast(5)}" }}")
        // Admit the planned addresses against the RFCOMM cap before opening sockets.
        ClassicRfcommCap.admitOrThrow(boundedPlan.map { it.device.address }) {
            Log.i("BluetoothVideo", it)
        }
        // The start time is taken after the cap check, so the elapsed time logged on failure
        // covers the planned attempts plus any inquiry.
        val attemptStartedAt = System.nanoTime()
        var lastFailure: Exception? = null
        // An empty plan skips straight to the inquiry fallback or to the final failure, with
        // lastFailure still null.
        if (boundedPlan.isNotEmpty()) {
            try {
                // A successful attempt returns here, so nothing below runs on success.
                return if (legacy) {
                    // Legacy attempts have no overall budget.
                    attempt(
                        plan = boundedPlan,
                        adapter = adapter,
                        announcedPrefix = announcedPrefix,
                        role = role,
                        verifyLinkPrefix = verifyLinkPrefix,
                        checkLinkIdentity = role != ClassicRole.PRIVATE_CALL,
                        timeoutMs = { candidate ->
                            legacyClassicAttemptTimeoutMs(role, candidate.kind)
                        },
                        totalBudgetMs = Long.MAX_VALUE,
                        isCancelled = isCancelled,
                        onSocket = onSocket,
                        handshake = handshake,
                        verify = verify,
                    )
                } else {
                    // Non-legacy attempts always check link identity and share the caller's
                    // totalBudgetMs across all candidates.
                    attempt(
                        plan = boundedPlan,
                        adapter = adapter,
                        announcedPrefix = announcedPrefix,
                        role = role,
                        verifyLinkPrefix = verifyLinkPrefix,
                        checkLinkIdentity = true,
                        timeoutMs = { candidate ->
                            classicAttemptTimeoutMs(candidate.kind)
                        },
                        totalBudgetMs = totalBudgetMs,
                        isCancelled = isCancelled,
                        onSocket = onSocket,
                        handshake = handshake,
                        verify = verify,
                    )
                }
        } catch (error: Exception) {
            // After cancellation the original error is rethrown as-is, so no inquiry runs and it
            // is not wrapped.
            if (isCancelled.invoke()) throw error
            lastFailure = error
        }
        }
        // Bond-free fallback for an unresolved peer: one bounded inquiry for
        // app hosts that were not already tried.
        if (unresolved && bondFree && allowInquiry && !exactDeviceOnly && !isCancelled.invoke()) {
            onStatus("Looking for nearby Classic phones; the other phone must be visible...")
            // Addresses are upper-cased so that inquiry results differing only in letter case from
            // a tried candidate are still skipped.
            val attempted = boundedPlan.mapTo(HashSet()) { candidate ->
                candidate.device.address.uppercase(Locale.ROOT)
            }
            // The inquiry runs for up to INQUIRY_MS. At most INQUIRY_CANDIDATES new hosts are
            // kept, in the order returned, each tagged INQUIRY.
            val appHosts = ClassicInquiry.findAppHosts(
                context = context,
                adapter = adapter,
                durationMs = INQUIRY_MS,
                isCancelled = isCancelled,
            )
                .filter { it.address.uppercase(Locale.ROOT) !in attempted }
                .take(INQUIRY_CANDIDATES)
                .map { ClassicCandidate(it, ClassicCandidateKind.INQUIRY) }
            Log.i("BluetoothVideo", "Classic inquiry found ${appHosts.size} candidate phone(s) for role=${role.label}")
            if (appHosts.isNotEmpty() && !isCancelled.invoke()) {
                // Inquiry results still go through the link identity check.
                try {
                    // The inquiry attempt gets no overall budget. Each of its at most four
                    // candidates is limited only by its own per-kind timeout.
                    return attempt(
                        plan = appHosts,
                        adapter = adapter,
                        announcedPrefix = announcedPrefix,
                        role = role,
                        verifyLinkPrefix = verifyLinkPrefix,
                        checkLinkIdentity = true,
                        timeoutMs = { candidate ->
                            classicAttemptTimeoutMs(candidate.kind)
                        },
                        totalBudgetMs = Long.MAX_VALUE,
                        isCancelled = isCancelled,
                        onSocket = onSocket,
                        handshake = handshake,
                        verify = verify,
                    )
                } catch (error: Exception) {
                    // A failed inquiry attempt replaces the planned attempt's error, so the final
                    // message reflects the most recent failure.
                    if (isCancelled.invoke()) throw error
                    lastFailure = error
                }
            }
        }

        // Integer division turns nanoseconds into whole milliseconds, so 2_500_400_000 ns becomes
        // 2500 ms.
        val elapsed = (System.nanoTime() - attemptStartedAt) / 1_000_000L
        val details = lastFailure?.let {
            "${it.javaClass.simpleName}: ${it.message} | ${CocSocketErrors.describe(it)}"
        } ?: "no candidate"
        Log.i("BluetoothVideo", "Classic connect failed | role=${role.label} | unresolved=$unresolved | elapsedMs=$elapsed | error=$details")
        // The unresolved case is checked first and takes priority over the pairing advice and the
        // generic rethrow.
        if (unresolved) {
            throw ClassicPeerUnresolvedException(
                classicUnresolvedPeerMessage(bondFree),
                lastFailure,
            )
        }
        // Pairing advice is given only when a legacy stream sender had no bonded devices to try.
        if (legacy && role == ClassicRole.STREAM_SENDER && bonded.isEmpty()) {
            throw IOException(
                "Pair these phones in Android Bluetooth settings, or turn on Connect without pairing (Settings > Features) on both phones, then retry Classic",
                lastFailure,
            )
        }
        // An IOException is rethrown unchanged and anything else is wrapped. When nothing was
        // attempted, the message is "Classic connection failed" and there is no cause.
        throw (lastFailure as? IOException ?: IOException(
            lastFailure?.message ?: "Classic connection failed",
            lastFailure,
        ))
    }

    /**
     * Runs one candidate list through connectAuthenticatedClassicCandidate and records the winner.
     * checkLinkIdentity turns the identity check on or off, while timeoutMs and totalBudgetMs
     * bound the time spent.
     */
    private fun attempt(
        plan: List<ClassicCandidate<BluetoothDevice>>,
        adapter: BluetoothAdapter,
        announcedPrefix: ByteArray?,
        role: ClassicRole,
        verifyLinkPrefix: Boolean,
        checkLinkIdentity: Boolean,
        timeoutMs: (ClassicCandidate<BluetoothDevice>) -> Long,
        totalBudgetMs: Long,
        isCancelled: () -> Boolean,
        onSocket: (BluetoothSocket) -> Unit,
        handshake: (BluetoothSocket) -> SecureBluetoothSession,
        verify: (SecureBluetoothSession) -> Unit,
    ): Connected {
        // open updates this before creating each socket, so verify and the success path see the
        // kind of the most recently opened candidate. The DISCOVERED default is never updated if
        // nothing is opened.
        var successfulKind: ClassicCandidateKind = ClassicCandidateKind.DISCOVERED
        // This upper-cased set is used only for the bonded flag in the failure log.
        val bonded = runCatching { adapter.bondedDevices?.map { it.address.uppercase(Locale.ROOT) }.orEmpty().toHashSet() }
            .getOrDefault(emptySet())

        val bondFree = ClassicFeatures.current.bondFree
        // Whether the policy wraps each blocking connect() in a runtime guard.
        val guardRuntime = CocPolicy.current().active
            .filter { it.component == null }
            .flatMap { it.effects }
            .any { it is ClassicConnectRuntimeGuard }

        // A failed candidate is logged and, when it disproves a learned
        // address, that address is forgotten from the address book.
        val addresses = plan.map { it.device.address }
        // begin and end receive the same address list, and the finally below guarantees end runs
        // even when every candidate fails.
        ClassicConnectProgress.begin(addresses)
        val (selected, session) = try {
            connectAuthenticatedClassicCandidate(
                candidates = plan,
                attemptTimeoutMs = timeoutMs,
                isCancelled = isCancelled,
                open = { candidate ->
                    successfulKind = candidate.kind
                    ClassicSockets.create(candidate.device, role, bondFree)
                },
                onOpened = onSocket,
                authenticate = { candidateSocket ->
                    if (guardRuntime) {
                        // The guard wraps only the blocking connect(); the handshake always runs
                        // outside it.
                        ClassicConnectGuard.connect(role.label, { Log.i("BluetoothVideo", it) }) {
                            candidateSocket.connect()
                        }
                    } else {
                        candidateSocket.connect()
                    }
                    handshake(candidateSocket)
                },
                verify = { candidateSession ->
                    if (checkLinkIdentity) {
                        // A non-null problem description is turned into
                        // ClassicLinkIdentityException, which fails this candidate before the
                        // caller's verify runs.
                        classicLinkIdentityProblem(
                            linkNodeId = candidateSession.peerNodeId.toByteArray(),
                            announcedPrefix = announcedPrefix,
                            directRoute = verifyLinkPrefix,
                            peerPseudonymous = candidateSession.peerPseudonymous,
                            resolvedCandidate = successfulKind.resolved,
                        )?.let { throw ClassicLinkIdentityException(it) }
                    }
                    verify(candidateSession)
                },
                onCandidateFailed = { candidate, error ->
                    val redactedAddress = candidate.device.address.takeLast(5)
                    Log.i(
                        "BluetoothVideo",
                        "Classic candidate failed | role=${role.label} | kind=${candidate.kind.label} | address=...$redactedAddress | bonded=${candidate.device.address.uppercase(Locale.ROOT) in bonded} | error=${error.javaClass.simpleName}: ${error.message} | ${CocSocketErrors.describe(error)}",
                    )
                    if (
                        announcedPrefix != null &&
                        classicLearnedAddressDisproved(candidate.kind, error)
                    ) {
                        // Only failures that classicLearnedAddressDisproved accepts remove the
                        // address, so other failures leave the address book unchanged.
                        ClassicAddressBook.forget(announcedPrefix, candidate.device.address)
                    }
                },
                totalBudgetMs = totalBudgetMs,
            )
        } finally {
            ClassicConnectProgress.end(addresses)
        }
        // The cap note and address learning run only after a candidate has passed the handshake
        // and every verification step.
        ClassicRfcommCap.note(selected)
        // The selected socket is recorded against the peer node ID reported by the session, with
        // the "outgoing" direction and its pseudonymous flag.
        learnClassicPeerAddress(selected, session.peerNodeId, "outgoing", session.peerPseudonymous)
        Log.i("BluetoothVideo", "Classic connected | role=${role.label} | kind=${successfulKind.label} | address=...${selected.remoteDevice.address.takeLast(5)}")
        return Connected(selected, session, successfulKind)
    }

    /**
     * getRemoteDevice throws IllegalArgumentException on an invalid address, and runCatching turns
     * that into null.
     */
    private fun remoteDevice(adapter: BluetoothAdapter, address: String): BluetoothDevice? =
        runCatching { adapter.getRemoteDevice(address) }.getOrNull()
}
