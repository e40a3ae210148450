package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

internal const val CLASSIC_GUESS_ATTEMPT_MS = 7_000L
internal const val CLASSIC_BONDED_GUESS_ATTEMPT_MS = 3_000L
internal const val CLASSIC_RESOLVED_ATTEMPT_MS = 12_000L
internal const val CLASSIC_SESSION_BUDGET_MS = 30_000L
internal const val CLASSIC_STREAM_SENDER_BUDGET_MS = 11_500L

/**
 * Tries [candidates] in order and returns the first connection whose
 * authentication and verification succeed. Each candidate's
 * open+authenticate exchange runs behind a deadline that closes its socket
 * (interrupting the blocking connect/read); [isCancelled] is polled between
 * the steps of every attempt.
 */
internal fun <T, C : Closeable, S : Closeable> connectAuthenticatedClassicCandidate(
    candidates: List<T>,
    attemptTimeoutMs: (T) -> Long,
    isCancelled: () -> Boolean,
    open: (T) -> C,
    onOpened: (C) -> Unit,
    authenticate: (C) -> S,
    verify: (S) -> Unit,
    /** Called after each failed candidate, before its socket is closed. */
    onCandidateFailed: (T, Exception) -> Unit = { _, _ -> },
    /** Cap on the total time across all candidates. */
    totalBudgetMs: Long = Long.MAX_VALUE,
    nanoTime: () -> Long = System::nanoTime,
): Pair<C, S> {
    var lastFailure: Exception? = null
    val startedNanos = nanoTime()
    for (candidate in candidates) {
        if (isCancelled()) throw IOException("Classic connection cancelled")
        // An unbounded budget skips the clock, so remainingMs stays Long.MAX_VALUE and never runs
        // out.
        val elapsedMs = if (totalBudgetMs == Long.MAX_VALUE) 0L else (nanoTime() - startedNanos) / 1_000_000L
        val remainingMs = totalBudgetMs - elapsedMs
        if (remainingMs <= 0L) {
            throw IOException("Classic connection budget of ${totalBudgetMs} ms used up", lastFailure)
        }
        var connection: C? = null
        var authenticated: S? = null
        val completed = CountDownLatch(1)
        val attemptClosed = AtomicBoolean(false)
        try {
            // The attempt timeout is capped by what is left of the total budget; for example, a
            // 7000 ms guess with 4000 ms remaining gets 4000 ms.
            val timeoutMs = minOf(attemptTimeoutMs(candidate), remainingMs)
            connection = open(candidate)
            onOpened(connection)
            if (isCancelled()) throw IOException("Classic connection cancelled")
            // A val copy lets the thread capture the non-null connection, because connection is a
            // var.
            val deadlineConnection = connection
            // One daemon thread per attempt, so a pending deadline never keeps the process alive.
            thread(
                isDaemon = true,
                name = "ClassicConnectionDeadline",
            ) {
                // The deadline closes the socket only if it claims the attempt
                // first, so a successful attempt is never closed afterwards.
                if (!completed.await(timeoutMs, TimeUnit.MILLISECONDS) &&
                    attemptClosed.compareAndSet(false, true)
                ) {
                    runCatching { deadlineConnection.close() }
                }
            }
            val performer = authenticate(connection)
            authenticated = performer
            // Verification runs within the attempt's deadline.
            verify(performer)
            if (isCancelled()) throw IOException("Classic connection cancelled")
            // If the deadline thread claimed the attempt first it has already closed the socket,
            // so a late success must still count as a timeout.
            if (!attemptClosed.compareAndSet(false, true)) {
                throw IOException("Classic connection or authentication timed out")
            }
            return connection to performer
        } catch (e: Exception) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so callers can still see it.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            lastFailure = e
            // Claims the attempt so the deadline thread never closes a socket that this handler is
            // already closing.
            attemptClosed.set(true)
            // Listener errors are swallowed so that the closes below always run, and the listener
            // runs before the socket is closed.
            runCatching { onCandidateFailed(candidate, e) }
            runCatching { authenticated?.close() }
            runCatching { connection?.close() }
            // A cancellation seen after a failure ends the whole loop, keeping the failure as the
            // cause.
            if (isCancelled()) throw IOException("Classic connection cancelled", e)
        } finally {
            // This runs on every exit, including the successful return, so the deadline thread
            // wakes early and its await returns true instead of closing the socket.
            completed.countDown()
        }
    }
    // With an empty candidate list, lastFailure is null and the exception has no cause.
    throw IOException("No paired Classic receiver matched the discovered identity", lastFailure)
}

/**
 * Orders the Classic devices worth trying for [discovered]: the debug
 * override, the learned address, the bonded device with the same address,
 * the single bonded device with the same name, the other app-capable bonded
 * devices (service advertisers first), and finally the discovered device
 * itself unless its address is random. Duplicate addresses are dropped.
 */
internal fun <T> classicCandidatePlan(
    discovered: T,
    bonded: List<T>,
    address: (T) -> String,
    name: (T) -> String?,
    canHostApp: (T) -> Boolean = { true },
    advertisesAppService: (T) -> Boolean = { false },
    learned: T? = null,
    debugOverride: T? = null,
    discoveredIsRandomAddress: Boolean = false,
): List<ClassicCandidate<T>> {
    val bondedByAddress = bonded.firstOrNull { address(it).equals(address(discovered), ignoreCase = true) }
    // A blank or whitespace-only name counts as no name.
    val discoveredName = name(discovered)?.trim()?.takeIf { it.isNotEmpty() }
    val nameMatch = if (discoveredName != null) {
        // singleOrNull yields null when two bonded devices share the name, so an ambiguous name is
        // never tried as BONDED_NAME.
        bonded.filter { name(it)?.trim().equals(discoveredName, ignoreCase = true) }.singleOrNull()
    } else {
        null
    }
    val fallback = bonded.filter { canHostApp(it) }
        .sortedWith(compareByDescending { advertisesAppService(it) })
    val ordered = buildList<ClassicCandidate<T>> {
        if (debugOverride != null) add(ClassicCandidate(debugOverride, ClassicCandidateKind.DEBUG))
        if (learned != null) add(ClassicCandidate(learned, ClassicCandidateKind.LEARNED))
        if (bondedByAddress != null) add(ClassicCandidate(bondedByAddress, ClassicCandidateKind.BONDED_ADDRESS))
        if (nameMatch != null) add(ClassicCandidate(nameMatch, ClassicCandidateKind.BONDED_NAME))
        for (device in fallback) add(ClassicCandidate(device, ClassicCandidateKind.BONDED_FALLBACK))
        if (!discoveredIsRandomAddress) add(ClassicCandidate(discovered, ClassicCandidateKind.DISCOVERED))
    }
    // distinctBy keeps the first occurrence, so the higher-priority kind wins; "aa:bb" learned and
    // "AA:BB" bonded leave only the LEARNED entry.
    return ordered.distinctBy { address(it.device).uppercase(Locale.ROOT) }
}

/**
 * Role-specific candidate plan: a stream sender uses [classicCandidatePlan];
 * other roles resolve one device (bonded by address, else bonded by a unique
 * name, else the discovered device), and a call relay appends every bonded
 * device and the discovered one after it.
 */
internal fun <T> legacyClassicCandidatePlan(
    role: ClassicRole,
    discovered: T,
    bonded: List<T>,
    address: (T) -> String,
    name: (T) -> String?,
    canHostApp: (T) -> Boolean = { true },
    advertisesAppService: (T) -> Boolean = { false },
): List<ClassicCandidate<T>> {
    if (role == ClassicRole.STREAM_SENDER) {
        return classicCandidatePlan(discovered, bonded, address, name, canHostApp, advertisesAppService)
    }
    val bondedByAddress = bonded.firstOrNull { address(it).equals(address(discovered), ignoreCase = true) }
    val discoveredName = name(discovered)?.trim()?.takeIf { it.isNotEmpty() }
    // A name match is looked up only when no bonded address matches.
    val nameMatch = if (bondedByAddress == null && discoveredName != null) {
        bonded.filter { name(it)?.trim().equals(discoveredName, ignoreCase = true) }.singleOrNull()
    } else {
        null
    }
    val resolved: ClassicCandidate<T> = when {
        bondedByAddress != null -> ClassicCandidate(bondedByAddress, ClassicCandidateKind.BONDED_ADDRESS)
        nameMatch != null -> ClassicCandidate(nameMatch, ClassicCandidateKind.BONDED_NAME)
        else -> ClassicCandidate(discovered, ClassicCandidateKind.DISCOVERED)
    }
    // Roles other than the call relay get exactly one candidate.
    if (role != ClassicRole.CALL_RELAY) return listOf(resolved)
    return (
        listOf(resolved) +
            bonded.map { ClassicCandidate(it, ClassicCandidateKind.BONDED_FALLBACK) } +
            ClassicCandidate(discovered, ClassicCandidateKind.DISCOVERED)
        ).distinctBy { address(it.device).uppercase(Locale.ROOT) }
}

/** Per-attempt timeout of the role-specific plan; only stream senders are bounded. */
internal fun legacyClassicAttemptTimeoutMs(role: ClassicRole, kind: ClassicCandidateKind): Long =
    if (role != ClassicRole.STREAM_SENDER) {
        // Unbounded, so the deadline fires only if totalBudgetMs caps it.
        Long.MAX_VALUE
    } else if (kind == ClassicCandidateKind.BONDED_ADDRESS || kind == ClassicCandidateKind.DISCOVERED) {
        CLASSIC_RESOLVED_ATTEMPT_MS
    } else {
        CLASSIC_BONDED_GUESS_ATTEMPT_MS
    }

/** The devices of [classicCandidatePlan], without their kinds. */
internal fun <T> classicConnectionCandidates(
    discovered: T,
    bonded: List<T>,
    address: (T) -> String,
    name: (T) -> String?,
    canHostApp: (T) -> Boolean = { true },
    advertisesAppService: (T) -> Boolean = { false },
): List<T> = classicCandidatePlan(discovered, bonded, address, name, canHostApp, advertisesAppService)
    .map { it.device }

/**
 * Returns why the node id reached over a link conflicts with the
 * [announcedPrefix] seen before connecting, or null when it does not (or
 * nothing was announced). A pseudonymous peer is only rejected when the
 * candidate address was a guess.
 */
internal fun classicLinkIdentityProblem(
    linkNodeId: ByteArray,
    announcedPrefix: ByteArray?,
    directRoute: Boolean,
    peerPseudonymous: Boolean = false,
    resolvedCandidate: Boolean = true,
): String? {
    val expectedPrefix = announcedPrefix ?: return null
    // A pseudonymous peer cannot be checked against the prefix, so only a guessed address is
    // rejected.
    if (peerPseudonymous) {
        return if (resolvedCandidate) {
            null
        } else {
            "A guessed Classic address answered with a one-time key"
        }
    }
    // Compares only the first prefix-size bytes; a shorter node id is zero-padded by copyOf.
    val identity = linkNodeId.copyOf(expectedPrefix.size)
    val actualPrefix = identity.contentEquals(expectedPrefix)
    return when {
        // A direct route must reach the announced node, while a relayed route must not land on it.
        directRoute && !actualPrefix -> "Peer identity changed between discovery and connection"
        !directRoute && actualPrefix -> "A relayed route reached its endpoint directly"
        else -> null
    }
}

/**
 * Whether a failed attempt against a LEARNED address proves that the
 * address belongs to a different device: only an identity mismatch does.
 */
internal fun classicLearnedAddressDisproved(
    kind: ClassicCandidateKind,
    error: Throwable,
): Boolean = kind == ClassicCandidateKind.LEARNED &&
    error is ClassicLinkIdentityException

/**
 * The subset of a candidate plan that names one specific phone: the debug
 * override, the bonded device matching the scanned address or name, and the
 * scanned address itself.
 */
internal fun <T> classicExactDevicePlan(
    plan: List<ClassicCandidate<T>>,
): List<ClassicCandidate<T>> = plan.filter {
    // LEARNED, BONDED_FALLBACK and INQUIRY are left out because they do not come from this scan or
    // override.
    it.kind == ClassicCandidateKind.DEBUG ||
        it.kind == ClassicCandidateKind.BONDED_ADDRESS ||
        it.kind == ClassicCandidateKind.BONDED_NAME ||
        it.kind == ClassicCandidateKind.DISCOVERED
}

/** Whether no candidate in [plan] has a resolved kind, so every connect would be a guess. */
internal fun <T> classicPlanIsUnresolved(
    plan: List<ClassicCandidate<T>>,
): Boolean = plan.none { it.kind.resolved }

/** Per-attempt timeout for a candidate of [kind]. */
internal fun classicAttemptTimeoutMs(kind: ClassicCandidateKind): Long = when (kind) {
    ClassicCandidateKind.DEBUG,
    ClassicCandidateKind.LEARNED,
    ClassicCandidateKind.BONDED_ADDRESS,
    -> CLASSIC_RESOLVED_ATTEMPT_MS
    // Guesses among bonded devices get the shortest timeout so that a wrong phone fails fast.
    ClassicCandidateKind.BONDED_NAME,
    ClassicCandidateKind.BONDED_FALLBACK,
    -> CLASSIC_BONDED_GUESS_ATTEMPT_MS
    ClassicCandidateKind.DISCOVERED,
    ClassicCandidateKind.INQUIRY,
    -> CLASSIC_GUESS_ATTEMPT_MS
}

/** User-facing message when the peer's Classic address is unknown. */
internal fun classicUnresolvedPeerMessage(bondFree: Boolean): String = if (bondFree) {
    "This phone has not met the other phone over Classic yet, and Android " +
        "reveals a phone's Classic address only after pairing or a first " +
        "contact. Make the other phone visible (its Bluetooth settings " +
        "screen or the visibility prompt) and retry, pair the phones once, " +
        "or use BLE GATT."
} else {
    "This phone does not know the other phone's Classic address: Android " +
        "reveals it only to paired phones. Pair the phones once in Android " +
        "Bluetooth settings, turn on Connect without pairing (Settings > " +
        "Features) on both phones, or use BLE GATT."
}
