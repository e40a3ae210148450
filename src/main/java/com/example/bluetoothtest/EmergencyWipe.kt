package com.example.bluetoothtest

import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/** Emergency wipe of keystore entries, preferences, app storage and in-memory state. */
object EmergencyWipe {
    /** Literal confirmation required before destructive wipe can run. */
    const val CONFIRMATION_TEXT = "DELETE"
    /** File under filesDir holding the debug wipe token. */
    const val DEBUG_TOKEN_FILE = "debug-emergency-wipe-token"
    /** Marker telling the next launch that a wipe must be resumed. */
    const val PENDING_MARKER = "emergency-wipe-pending"

    /** Lower bound for the background writer drain, however much of the budget is used up. */
    const val WRITER_DRAIN_MIN_MS = 250L

    /** Time budget, counted from the start of the wipe, for draining background writers. */
    const val WRITER_BUDGET_MS = 3500L
    /**
     * Default limit for waiting on the main-thread terminator task before it counts as timed out.
     */
    const val TERMINATOR_WAIT_MS = 2500L

    /**
     * Always tried on every pass, even when the keystore listing fails or omits them.
     */
    val KNOWN_KEYSTORE_ALIASES = listOf(
        "bluetooth-video-mesh-identity-v1",
        "bluetooth-video-mesh-mailbox-v1",
        "bluetooth-video-mesh-store-forward-v1",
        "bluetooth-video-mesh-verification-v1",
    )

    /**
     * Always cleared, even when the shared_prefs directory cannot be listed.
     */
    val KNOWN_PREFERENCES = listOf(
        "adaptive_phy_memory",
        "bluetooth_video_settings",
        "bluetooth_video_ui",
        "recent_calls",
        "broadcast_group_security",
        "call_encoder_fit",
        "encoder_burst_profiles",
        "sw_encoder_shortfall",
        "link_capacity",
        "native_encoder_speed",
        "notification_privacy",
        "rotating_discovery",
        "rotating_discovery_name",
        "crash_reports",
        "missed_call",
        "chat_mute",
        "coc_budget",
    )

    private val terminators = CopyOnWriteArrayList<WipeSessionTerminator>()
    private val running = AtomicBoolean(false)

    /**
     * addIfAbsent keeps a terminator from being registered, and so run, twice.
     */
    fun registerSessionTerminator(terminator: WipeSessionTerminator) { terminators.addIfAbsent(terminator) }
    fun unregisterSessionTerminator(terminator: WipeSessionTerminator) { terminators.remove(terminator) }

    fun panic(context: Context): WipeReport = wipe(context, WipeReason.PANIC)

    /** A mismatched or lowercase confirmation always fails closed without clearing anything. */
    fun wipeConfirmed(context: Context, confirmationText: String): WipeReport {
        // A wrong confirmation throws IllegalArgumentException instead of returning a report.
        require(confirmationText == CONFIRMATION_TEXT) { "Wipe not confirmed" }
        return wipe(context, WipeReason.USER_CONFIRMED)
    }

    /** True while the pending marker from an unfinished wipe exists. */
    fun isPending(context: Context): Boolean =
        File(context.noBackupFilesDir, PENDING_MARKER).exists()

    /**
     * Finishes a wipe that was cut short (see [isPending]).
     *
     * Unlike [wipe] this does NOT kill the process afterwards, so the launch that
     * called it can continue.
     */
    fun resumePendingWipe(context: Context): WipeReport {
        // The wipe guard is reopened only after a completed resume; an incomplete one keeps
        // the marker, so the next launch resumes again.
        val report = wipe(context, WipeReason.RESUMED_AFTER_INTERRUPTION, exitProcess = false)
        // An incomplete resume leaves the guard in its wipe state.
        if (report.complete) WipeGuard.reopenAfterCompletedResume()
        return report
    }

    /** The unfinished-wipe notice, naming the key problems and files that survived. */
    fun incompleteMessage(report: WipeReport, context: Context? = null): String = buildString {
        // Without a context, every part falls back to the built-in English text.
        val localized = context?.let { AppLanguage.localized(it) }
        val res = localized?.resources
        append(localized?.getString(R.string.wipe_incomplete_intro) ?: "The emergency wipe could not finish.")
        append(' ')
        val remaining = listOfNotNull(
            if (report.keystoreFailures > 0)
                res?.getQuantityString(R.plurals.wipe_incomplete_key_problems, report.keystoreFailures, report.keystoreFailures)
                    ?: "${report.keystoreFailures} key problem(s)"
            else null,
            if (report.fileFailures > 0)
                res?.getQuantityString(R.plurals.wipe_incomplete_files_left, report.fileFailures, report.fileFailures)
                    ?: "${report.fileFailures} file(s) left"
            else null,
        )
        // When both counts are zero the Remaining sentence is left out entirely.
        if (remaining.isNotEmpty()) {
            append(
                localized?.getString(R.string.wipe_incomplete_remaining, remaining.joinToString(", "))
                    ?: "Remaining: ${remaining.joinToString(", ")}."
            )
            append(' ')
        }
        append(
            localized?.getString(R.string.wipe_incomplete_instructions)
                ?: "Nothing has been started. Tap Retry, or open App info and clear this app's storage to finish."
        )
    }

    /**
     * Debug hook. When `files/debug-emergency-wipe-token` holds a 32..128-character lowercase
     * hexadecimal token, a presented value that matches it stands in for the interactive
     * `DELETE` confirmation. The token file is deleted once it has matched.
     */
    fun consumeDebugWipeToken(context: Context, presented: String?): Boolean {
        if (presented == null) return false
        val marker = File(context.filesDir, DEBUG_TOKEN_FILE)
        // A missing or unreadable file gives null, which never matches.
        val stored = runCatching { marker.readText() }.getOrNull()
        val matches = debugTokenMatches(stored, presented)
        // The token is removed only on a match, so it works once. A non-matching attempt leaves it
        // in place.
        if (matches) marker.delete()
        return matches
    }

    /** Only a 32..128-character lowercase hexadecimal token is accepted; compared in constant time. */
    private val DEBUG_TOKEN = Regex("[0-9a-f]{32,128}")

    internal fun debugTokenMatches(stored: String?, presented: String?): Boolean {
        if (stored == null || presented == null) return false
        val expected = stored.trim()
        val offered = presented.trim()
        // Only the stored token is checked against the pattern. A presented value of a different
        // length or content fails the byte comparison.
        if (!DEBUG_TOKEN.matches(expected)) return false
        return MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), offered.toByteArray(Charsets.US_ASCII))
    }

    fun wipe(
        context: Context,
        reason: WipeReason,
        exitProcess: Boolean = true,
    ): WipeReport {
        val app = context.applicationContext
        val main = Looper.getMainLooper()
        val onMain = Looper.myLooper() == main
        // Work meant for the main thread: queued for this caller to run below when it is the
        // main thread itself, otherwise posted to the front of the main Looper.
        val mainTasks = LinkedBlockingQueue<Runnable>()
        // Decided once, from the calling thread, so every main-thread task in this wipe goes the
        // same way.
        val executor: (Runnable) -> Unit = if (onMain) {
            { task -> mainTasks.put(task) }
        } else {
            { task -> Handler(main).postAtFrontOfQueue(task) }
        }
        val latch = CountDownLatch(1)
        // Carries the worker's report back to the calling thread once the latch opens.
        val report = AtomicReference<WipeReport>()
        // Keep this work completely off the UI Looper: key deletion and bounded joins may block.
        thread(name = "EmergencyWipe") {
            try {
                report.set(run(
                    environment = AndroidWipeEnvironment(app, executor),
                    reason = reason,
                ))
                // Counts and flags only; a logging fault must not stop the wipe.
                report.get()?.let { finished ->
                    runCatching {
                        Log.w(
                            "BluetoothVideo",
                            "EMERGENCY_WIPE reason=$reason" +
                                " | complete=${finished.complete}" +
                                " | alreadyRunning=${finished.alreadyRunning}" +
                                " | durationMs=${finished.durationMs}",
                        )
                    }
                }
                // Tests pass exitProcess=false to run the same path without dying.
                if (exitProcess && report.get()?.alreadyRunning != true) {
                    Process.killProcess(Process.myPid())
                }
            } finally {
                latch.countDown()
            }
        }
        // On the main thread the worker's main-thread tasks are run here; a bare await
        // would deadlock against them.
        if (onMain) {
            while (latch.count > 0L) {
                // The short poll lets the loop notice the latch promptly. A throwing task is
                // swallowed so the remaining tasks still run.
                mainTasks.poll(20L, TimeUnit.MILLISECONDS)?.let { task -> runCatching { task.run() } }
            }
        } else {
            latch.await()
        }
        // Used when the worker produced no report. The single key and file failures make the
        // result read as incomplete, and incompleteMessage names both.
        return report.get() ?: WipeReport(reason, false, 0, 0, false, 0, 1, 0, 0, 1, false, 0L)
    }

    internal fun run(
        environment: WipeEnvironment,
        reason: WipeReason,
        terminatorTimeoutMs: Long = TERMINATOR_WAIT_MS,
    ): WipeReport {
        // A concurrent call returns at once with alreadyRunning set, and wipe() does not kill the
        // process for that caller.
        if (!running.compareAndSet(false, true)) {
            return WipeReport(
                reason = reason,
                alreadyRunning = true,
                terminatorsRun = 0,
                terminatorFailures = 0,
                terminatorTimedOut = false,
                keystoreAliasesDeleted = 0,
                keystoreFailures = 0,
                preferencesCleared = 0,
                filesDeleted = 0,
                fileFailures = 0,
                complete = false,
                durationMs = 0L,
            )
        }
        try {
            // Before anything else, so nothing new is admitted while data is being deleted.
            WipeGuard.begin()
            val started = environment.nowMs()
            // A marker that cannot be written does not stop the wipe. Only the
            // resume-on-next-launch safeguard is lost.
            runCatching { environment.writePendingMarker() }
            // Failures from this first pass are not reported. Only the second pass decides
            // keystoreFailures.
            val keysBefore = deleteKeys(environment)
            val sessions = runCatching {
                // A snapshot, so registrations made during the wipe do not change this run.
                environment.runTerminators(terminators.toList(), terminatorTimeoutMs)
            }.getOrElse { TerminatorOutcome(0, 1, false) }
            // Before the slow writer drain: a currently visible notification must not wait
            // behind queued writer IO.
            runCatching { environment.cancelNotifications() }
            val nowMs = environment.nowMs()
            // For example, if 1000 ms have passed, 2500 ms remain. If 3400 ms have passed, the 100
            // ms left is raised to 250.
            val remainingBudget = (WRITER_BUDGET_MS - (nowMs - started)).coerceAtLeast(WRITER_DRAIN_MIN_MS)
            // After the sessions are ended and before the file sweep.
            val drained = runCatching { environment.drainBackgroundWriters(remainingBudget) }.getOrDefault(false)
            // Failures from this pass are likewise dropped. Only the pass after the in-memory
            // reset is reported.
            val preThaw = deletePreferencesAndFiles(environment)
            runCatching { environment.resetInMemoryState() }
            // Second pass after the in-memory state is reset, catching anything recreated meanwhile.
            val keysAfter = deleteKeys(environment)
            val remaining = deletePreferencesAndFiles(environment)
            runCatching { environment.cancelNotifications() }
            // Complete only if nothing is left, the writers drained and the marker could be removed;
            // otherwise the marker makes the next launch resume the wipe.
            val complete = keysAfter.second == 0 && remaining.third == 0 && drained &&
                runCatching { environment.clearPendingMarker() }.isSuccess
            return WipeReport(
                reason = reason,
                alreadyRunning = false,
                terminatorsRun = sessions.run,
                terminatorFailures = sessions.failures,
                terminatorTimedOut = sessions.timedOut,
                keystoreAliasesDeleted = keysBefore.first + keysAfter.first,
                keystoreFailures = keysAfter.second,
                preferencesCleared = preThaw.first + remaining.first,
                filesDeleted = preThaw.second + remaining.second,
                fileFailures = remaining.third,
                complete = complete,
                durationMs = environment.nowMs() - started,
            )
        } finally {
            // Reset even after an exception, so a later wipe is not refused as already running.
            running.set(false)
        }
    }

    private fun deleteKeys(environment: WipeEnvironment): Pair<Int, Int> {
        var deleted = 0
        var failures = 0
        val listed = runCatching { environment.keystoreAliases().toSet() }
            .onFailure { failures++ }
            .getOrNull()
        for (alias in (KNOWN_KEYSTORE_ALIASES + listed.orEmpty()).toSet()) {
            // Counted as deleted only when the alias appeared in the first listing, or when that
            // listing failed. Known aliases that were never present are still tried, but do not
            // count.
            if (runCatching { environment.deleteKeystoreAlias(alias) }.isSuccess &&
                listed?.contains(alias) != false
            ) deleted++
        }
        // The failure count is the number of aliases still present after the deletions. A listing
        // that throws adds one, just as a failed first listing did.
        runCatching { failures += environment.keystoreAliases().size }.onFailure { failures++ }
        return deleted to failures
    }

    private fun deletePreferencesAndFiles(environment: WipeEnvironment): Triple<Int, Int, Int> {
        var preferences = 0
        var files = 0
        var failures = 0
        (KNOWN_PREFERENCES + runCatching { environment.preferenceNames() }.getOrDefault(emptyList()))
            .toSet()
            .forEach { name ->
                if (runCatching { environment.clearPreferences(name) }.isSuccess) preferences++
            }
        // Compared by absolute path, so a File for the marker with a different form still matches.
        val preserved = runCatching { environment.preservedFiles() }.getOrDefault(emptySet())
            .map { it.absolutePath }
            .toSet()
        // Only the children of each root are deleted, never the root itself. A root that cannot be
        // listed is skipped.
        runCatching { environment.storageRoots() }.getOrDefault(emptyList()).forEach { root ->
            root.listFiles()?.forEach { child ->
                if (child.absolutePath !in preserved) {
                    val result = deleteTree(child)
                    files += result.first
                    failures += result.second
                }
            }
        }
        return Triple(preferences, files, failures)
    }

    internal fun runTerminatorsBounded(
        terminators: List<WipeSessionTerminator>,
        executor: (Runnable) -> Unit,
        timeoutMs: Long,
    ): TerminatorOutcome {
        // With nothing registered, no task is posted to the main thread and no wait happens.
        if (terminators.isEmpty()) return TerminatorOutcome(0, 0, false)
        val pendingFailures = AtomicInteger()
        val finished = CountDownLatch(1)
        executor(Runnable {
            try {
                terminators.forEach { terminator ->
                    if (runCatching { terminator.endAllForWipe() }.isFailure) pendingFailures.incrementAndGet()
                }
            } finally {
                finished.countDown()
            }
        })
        // On timeout the task may still be running, so failures it records later are not counted.
        val completed = finished.await(timeoutMs, TimeUnit.MILLISECONDS)
        // A timeout counts as one more failure.
        return TerminatorOutcome(
            run = terminators.size,
            failures = pendingFailures.get() + if (completed) 0 else 1,
            timedOut = !completed,
        )
    }

    private class AndroidWipeEnvironment(
        private val context: Context,
        private val mainExecutor: (Runnable) -> Unit,
    ) : WipeEnvironment {
        private val marker = File(context.noBackupFilesDir, PENDING_MARKER)

        override fun nowMs(): Long = super.nowMs()

        override fun writePendingMarker() {
            // fsync so the marker is on disk before the destructive phase begins.
            marker.parentFile?.mkdirs()
            marker.outputStream().use {
                it.write('1'.code)
                // Forces the byte to storage before the keystore deletion that follows.
                it.fd.sync()
            }
        }

        override fun clearPendingMarker() {
            // A marker that is already absent is not an error.
            if (marker.exists() && !marker.delete()) error("Wipe marker could not be removed")
        }

        // The marker lives under a swept root and must survive until the wipe completes.
        override fun preservedFiles(): Set<File> = setOf(marker)

        override fun runTerminators(
            terminators: List<WipeSessionTerminator>,
            timeoutMs: Long,
        ): TerminatorOutcome = runTerminatorsBounded(terminators, mainExecutor, timeoutMs)

        private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        override fun keystoreAliases(): Collection<String> = Collections.list(keyStore().aliases())

        override fun deleteKeystoreAlias(alias: String) {
            val store = keyStore()
            // An alias that is absent is a no-op rather than a failure.
            if (store.containsAlias(alias)) store.deleteEntry(alias)
        }

        /**
         * When shared_prefs does not exist, listFiles gives null and this returns an empty list.
         */
        override fun preferenceNames(): Collection<String> =
            File(context.dataDir, "shared_prefs")
                .listFiles()
                ?.filter { it.name.endsWith(".xml") }
                ?.map { it.name.removeSuffix(".xml") }
                .orEmpty()

        override fun clearPreferences(name: String) {
            // commit(), not apply(): the process may be killed right after the wipe, before an
            // asynchronous write reaches disk.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
            // The contents are cleared first, then the backing file is removed.
            context.deleteSharedPreferences(name)
        }

        override fun storageRoots(): List<File> =
            storageRootsFor(
                dataDir = context.dataDir,
                extraRoots = context.getExternalFilesDirs(null).toList() +
                    context.externalCacheDirs.toList(),
            )

        override fun cancelNotifications() {
            context.getSystemService(NotificationManager::class.java)?.cancelAll()
        }

        override fun drainBackgroundWriters(timeoutMs: Long): Boolean {
            // One deadline shared by both waits.
            val deadline = System.nanoTime() / 1_000_000 + timeoutMs
            fun left(): Long = (deadline - System.nanoTime() / 1_000_000).coerceAtLeast(0)
            // Both are awaited unconditionally.
            val looperDrained = SealedRecordsWorker.drainForWipe(timeoutMs)
            val diskDrained = WipeGuard.awaitWriters(left())
            return looperDrained && diskDrained
        }

        override fun resetInMemoryState() {
            IdentityVerification.clearForWipe()
            BlockedPeople.clearForWipe()
            PersonPolicy.clearForWipe()
            Bmh3Android.clearForWipe()
            ContactClaims.clearForWipe()
            StoreForwardRuntime.clearForWipe()
            RotatingDiscovery.clearForWipe()
            SealedRecordsRegistry.clearForWipe()
        }
    }

    /**
     * Children of dataDir that storageRootsFor never returns as roots.
     */
    private val DATA_DIR_PRESERVED_CHILDREN = setOf("lib", "code_cache")

    // Symbolic links are deleted themselves, never followed into their targets.
    internal fun deleteTree(file: File): Pair<Int, Int> {
        var deleted = 0
        var failures = 0
        // If the link check throws, the entry is treated as an ordinary file or directory.
        val symbolicLink = runCatching { Files.isSymbolicLink(file.toPath()) }.getOrDefault(false)
        if (file.isDirectory && !symbolicLink) {
            file.listFiles()?.forEach { child ->
                val result = deleteTree(child)
                deleted += result.first
                failures += result.second
            }
        }
        // A file already gone, for example removed concurrently, counts as deleted rather than
        // failed.
        if (file.delete() || !file.exists()) deleted++ else failures++
        return deleted to failures
    }

    // Every directory under dataDir except the preserved children, plus the extra roots.
    internal fun storageRootsFor(dataDir: File?, extraRoots: List<File?>): List<File> {
        val algorithmRoots = buildList {
            dataDir?.listFiles()?.forEach { child ->
                if (child.name !in DATA_DIR_PRESERVED_CHILDREN && child.isDirectory) add(child)
            }
            extraRoots.filterNotNull().forEach { add(it) }
        }
        // Deduplicated by absolute path; deletion happens in deletePreferencesAndFiles().
        val seen = hashSetOf<String>()
        // Keeps the first root with each path, in the order collected.
        return algorithmRoots.filter { seen.add(it.absolutePath) }
    }
}
