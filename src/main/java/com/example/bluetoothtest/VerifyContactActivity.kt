/*
 * Verifies a contact in one of two modes chosen by a segmented control: showing this phone's QR
 * code with its grouped fingerprint, or scanning another phone's with the camera. Security
 * lookups, code generation and marking run on one worker thread and return through runOnUiThread,
 * where each result first checks isDestroyed. A scanned text is tried as a meet code, which goes
 * through MeetBridge's host and a confirm dialog, and otherwise as a contact code, which opens a
 * session card that markVerified acts on. Shared meet state (the QrMeet display, session, visit
 * and lease callback) is set up when a code is shown or scanned and released in onDestroy; the
 * camera stops in onStop.
 */
package com.example.bluetoothtest

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Verify a contact: show this phone's code and key, or scan theirs and mark them verified once
 * the scanned key is the one the connected person proved. With the meet flow available
 * ([MeetBridge.available]) the shown and scanned codes are one-time meet codes instead.
 */
class VerifyContactActivity : AppCompatActivity() {
    /**
     * Read from the backend on every use, so a changed current backend is picked up.
     */
    private val security: SecurityUi get() = SecurityUiBackend.current
    /**
     * Runs one job at a time; shut down in onDestroy.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Checked after a code is made off the main thread, so a code finished after switching to scan
     * is dropped.
     */
    private var showingMine = true
    /**
     * The last contact code scanned; markVerified does nothing until there is one.
     */
    private var scanned: ScannedIdentity? = null
    private var scanner: QrCameraScanner? = null
    // The meet screen's one visit, from the first code shown or scanned until the screen closes.
    private var meetVisit: Long? = null
    /**
     * True while a meet code is advertised; endMeetCode acts only then, so repeated calls are
     * harmless.
     */
    private var codeShown = false
    /**
     * Assigned in onCreate before the unavailable return, so onStart, onStop and onDestroy can
     * always use it.
     */
    private lateinit var storeBanner: VerifiedStoreBannerController

    /**
     * Registered at construction, as the result API requires; the grant and the rationale flag go
     * to CameraScanGate, and act carries out the step it returns.
     */
    private val cameraRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        act(CameraScanGate.afterRequest(granted, shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_contact)
        findViewById<View>(R.id.verifyBackButton).setOnClickListener { finish() }
        storeBanner = VerifiedStoreBannerController(
            this,
            findViewById(R.id.verifyStoreBanner),
            findViewById(R.id.verifyStoreText),
            findViewById(R.id.verifyStoreReset),
        )
        // Without verification the screen stops here: no listeners, no lease callback, no code.
        // onDestroy still runs, and endMeetCode then does nothing.
        if (!security.verificationAvailable) {
            findViewById<View>(R.id.verifyUnavailableText).isVisible = true
            listOf(R.id.verifySegments, R.id.verifyCodeGroup).forEach { findViewById<View>(it).isVisible = false }
            return
        }
        findViewById<View>(R.id.verifyScanButton).setOnClickListener {
            act(CameraScanGate.beforeScan(granted()))
        }
        findViewById<View>(R.id.verifyMarkButton).setOnClickListener { markVerified() }
        findViewById<CompoundButton>(R.id.verifyVisibleSwitch).setOnCheckedChangeListener { _, on -> visibleNearby(on) }
        // This screen's callback replaces any earlier one; onDestroy clears it only if it is still
        // this one.
        QrMeet.onLeaseStored = leaseStored
        select(showMine = true)
        // The debug command runs after the first select, so a "show" command only reselects the
        // mode already showing.
        if (intent.getBooleanExtra(EXTRA_DEBUG_MEET, false)) runDebugCommand()
    }

    override fun onStart() {
        super.onStart()
        storeBanner.start()
    }

    override fun onStop() {
        // The camera is released whenever the screen is no longer visible; scanning restarts only
        // from the button.
        stopScanner()
        storeBanner.stop()
        super.onStop()
    }

    override fun onDestroy() {
        // The advertised code ends before the visit, then the lease callback and the banner are
        // dropped.
        endMeetCode()
        meetVisit?.let(QrMeet.visit::end)
        if (QrMeet.onLeaseStored === leaseStored) QrMeet.onLeaseStored = null
        storeBanner.close()
        worker.shutdown()
        super.onDestroy()
    }

    private fun granted() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Rebinds the segments each time with callbacks that call select again, so the control always
     * shows the current mode.
     */
    private fun select(showMine: Boolean) {
        showingMine = showMine
        SegmentedControl.bind(
            findViewById(R.id.verifySegments), R.string.verify_seg_show, R.string.verify_seg_scan, showMine,
            onFirst = { select(showMine = true) },
            onSecond = { select(showMine = false) },
        )
        findViewById<View>(R.id.verifyCodeGroup).isVisible = showMine
        findViewById<View>(R.id.verifyScanGroup).isVisible = !showMine
        // Leaving the show mode ends the meet code; entering it stops the camera.
        if (showMine) showMyCode() else endMeetCode()
        if (showMine) stopScanner()
    }

    /** My code (a meet code when the meet flow is on), my key and how others see me. */
    private fun showMyCode() {
        val app = applicationContext
        // Null unless the meet flow is available, which also decides every meet-only step below.
        val host = MeetBridge.host.takeIf { MeetBridge.available() }
        worker.execute {
            val fingerprint = security.ownFingerprint(app)
            // A meet code needs both a host and a fingerprint; with no current rdi the code is
            // null and no image is shown.
            val code = if (host != null && fingerprint != null) {
                host.currentRdi()?.let { rdi ->
                    Bvmid2.encode(QrMeet.display.show(IdentityFingerprint.fromHex(fingerprint), rdi))
                }
            } else {
                security.qrPayload(app)
            }
            // The 512×512 bitmap is built on the worker too.
            val bitmap = code?.let(::qrBitmap)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // Scan was chosen while the code was being made: it goes, unshown.
                if (!showingMine) return@runOnUiThread QrMeet.display.leave()
                findViewById<ImageView>(R.id.verifyQrImage).setImageBitmap(bitmap)
                findViewById<TextView>(R.id.verifyFingerprintText).text =
                    fingerprint?.let { IdentityFormat.groupedHex(it) } ?: getString(R.string.verify_unavailable)
                // The visibility row appears only with the meet flow.
                findViewById<View>(R.id.verifyVisibleRow).isVisible = host != null
                if (host != null) {
                    findViewById<CompoundButton>(R.id.verifyVisibleSwitch).isChecked = host.reachableWithoutScreen()
                    findViewById<TextView>(R.id.verifyAppearAs).text = OwnNearbyName.currentLine(app)
                }
                // Meet state is set up only for a meet code actually shown; a plain contact code
                // changes none of it.
                if (host != null && code != null) {
                    // Bmh3Policy answers a phone reachable only through this screen just for the code.
                    QrMeet.display.screenOnlyReachable = !host.reachableWithoutScreen()
                    QrMeet.display.events = displayEvents
                    // Begins the screen's visit on the first code shown, or reuses the one already
                    // running.
                    visit()
                    codeShown = true
                    // begin comes before codeShown on the host.
                    host.begin()
                    host.codeShown()
                    DebugMeetControl.writeCode(this, code)
                    // A phone reachable only through this screen gets a warning in the status
                    // line.
                    if (!host.reachableWithoutScreen()) meetStatus(getString(R.string.ql_visibility_off_warning))
                }
            }
        }
    }

    /** What happens to the shown meet code: scanned by a peer, used twice, ended. */
    private val displayEvents = object : QrDisplayEvents {
        // MeetHost noted the scan in the session before the code was committed.
        override fun onScanCompleted(peer: IdentityFingerprint) = runOnUiThread {
            // A session with no message gives an empty status, which hides the line.
            meetStatus(QrMeet.session.message(peer, IdentityHandle.fromPrefixHex(peer.nodePrefixHex)) ?: "")
        }

        override fun onReuseAlert() = runOnUiThread {
            // The session hears of the reuse even when the screen is already gone; only the dialog
            // is skipped.
            QrMeet.session.onReuseAlert()
            if (isDestroyed) return@runOnUiThread
            MaterialAlertDialogBuilder(this@VerifyContactActivity)
                .setTitle(R.string.meet_reuse_title)
                .setMessage(R.string.meet_reuse_message)
                .setPositiveButton(R.string.action_close, null)
                .show()
        }

        override fun onCodeEnded(reason: String) = Unit
    }

    /** The screen's meet visit, begun by the first code shown or scanned. */
    private fun visit(): Long = meetVisit ?: QrMeet.visit.begin().also { meetVisit = it }

    /** Ends the shown meet code, if any, so it is no longer advertised; the visit goes on. */
    private fun endMeetCode() {
        if (!codeShown) return
        codeShown = false
        // Leaves the display and drops its event listener before telling the host to end.
        QrMeet.display.leave()
        QrMeet.display.events = QrDisplayEvents.NONE
        MeetBridge.host?.end()
        DebugMeetControl.writeCode(this, null)
    }

    /**
     * Carries out the step the camera gate chose: start, ask, explain then ask, or send the user
     * to settings.
     */
    private fun act(step: CameraScanGate.Step) {
        when (step) {
            CameraScanGate.Step.LAUNCH -> startScanner()
            CameraScanGate.Step.REQUEST -> cameraRequest.launch(Manifest.permission.CAMERA)
            CameraScanGate.Step.EXPLAIN -> MaterialAlertDialogBuilder(this)
                .setMessage(R.string.verify_camera_needed)
                .setPositiveButton(R.string.action_continue) { _, _ -> cameraRequest.launch(Manifest.permission.CAMERA) }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
            CameraScanGate.Step.SETTINGS -> MaterialAlertDialogBuilder(this)
                .setMessage(R.string.verify_camera_off)
                .setPositiveButton(R.string.action_open_settings) { _, _ ->
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
                    )
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
        }
    }

    private fun startScanner() {
        // Any running scanner is closed first, so at most one holds the camera.
        stopScanner()
        // The preview frame is found by tag inside the scan group.
        val preview = findViewById<View>(R.id.verifyScanGroup).findViewWithTag<FrameLayout>(TAG_PREVIEW)
        // The scanner is stopped before the code is handled, so one start yields at most one code.
        scanner = QrCameraScanner(this, preview, onCode = { stopScanner(); onScanned(it) }, onError = {
            stopScanner()
            Toast.makeText(this, R.string.verify_camera_off, Toast.LENGTH_LONG).show()
        })
        // A start that throws is handled like a scanner error: camera released and the same toast.
        runCatching { scanner?.start() }.onFailure { _ ->
            stopScanner()
            Toast.makeText(this, R.string.verify_camera_off, Toast.LENGTH_LONG).show()
        }
    }

    private fun stopScanner() {
        scanner?.close()
        scanner = null
        // The preview is hidden along with the scanner; the null checks let this run whatever
        // views are present.
        findViewById<View>(R.id.verifyScanGroup)?.findViewWithTag<View>(TAG_PREVIEW)?.isVisible = false
    }

    /** A scanned code: a meet code goes to the meet flow, a contact code to the session card. */
    internal fun onScanned(text: String) {
        // A meet code is tried first; confirm null means the person is asked on screen.
        val meet = Bvmid2.tryParse(text)
        if (meet != null) return meetScan(meet, confirm = null)
        val identity = security.parseQr(text)
        if (identity == null) {
            Toast.makeText(this, R.string.verify_scan_invalid, Toast.LENGTH_LONG).show()
            return
        }
        scanned = identity
        // A banner left from an earlier scan is hidden until the new state is known.
        findViewById<View>(R.id.verifyMismatchBanner).isVisible = false
        showSession(identity)
    }

    private fun showSession(identity: ScannedIdentity) {
        val app = applicationContext
        worker.execute {
            // Both lookups run on the worker; the card is filled on the main thread afterwards.
            val state = security.verificationState(app, identity.nodeIdHex)
            val safetyCode = security.safetyCode(app, identity.nodeIdHex)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                findViewById<View>(R.id.verifySessionCard).isVisible = true
                findViewById<TextView>(R.id.verifySessionTitle).text = getString(
                    R.string.verify_session_title,
                    identity.displayName.ifBlank { IdentityHandle.fromPrefixHex(identity.fingerprintHex.take(12)) },
                )
                findViewById<TextView>(R.id.verifyStateText).setText(
                    when (state) {
                        ContactVerification.VERIFIED -> R.string.verify_state_verified
                        ContactVerification.MISMATCH -> R.string.verify_state_mismatch
                        ContactVerification.UNVERIFIED -> R.string.verify_state_unverified
                    },
                )
                findViewById<View>(R.id.verifySafetyCode).isVisible = safetyCode != null
                findViewById<TextView>(R.id.verifySafetyNumberText).text =
                    safetyCode?.let { IdentityFormat.groupedDigits(it) }
                // Without a session there is no proved key to compare the code with.
                findViewById<View>(R.id.verifyNoSessionText).isVisible = safetyCode == null
                // The banner follows the stored state, so rescanning a mismatched contact shows it
                // again.
                findViewById<View>(R.id.verifyMismatchBanner).isVisible = state == ContactVerification.MISMATCH
            }
        }
    }

    private fun markVerified() {
        // Without a scanned contact code the button does nothing.
        val identity = scanned ?: return
        val app = applicationContext
        worker.execute {
            // An exception from the backend counts as UNAVAILABLE.
            val outcome = runCatching {
                security.markVerified(
                    app, identity.nodeIdHex, identity.fingerprintHex, identity.displayName, viaQr = true,
                )
            }.getOrDefault(MarkVerifiedOutcome.UNAVAILABLE)
            // The name their code carries is what they claim to be called; a later other one is asked about.
            if (outcome == MarkVerifiedOutcome.VERIFIED) runCatching {
                // A failure to record the claim is ignored; the verification stands.
                ContactClaims.store(app).recordClaim(
                    IdentityFingerprint.fromHex(identity.fingerprintHex), identity.displayName, System.currentTimeMillis(),
                )
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                findViewById<View>(R.id.verifyMismatchBanner).isVisible =
                    outcome == MarkVerifiedOutcome.FINGERPRINT_MISMATCH
                // A mismatch shows only the banner, without a toast or a new card.
                if (outcome == MarkVerifiedOutcome.FINGERPRINT_MISMATCH) return@runOnUiThread
                val name = identity.displayName.ifBlank { IdentityHandle.fromPrefixHex(identity.fingerprintHex.take(12)) }
                val message = when (outcome) {
                    MarkVerifiedOutcome.VERIFIED -> getString(R.string.verify_scan_saved, name)
                    MarkVerifiedOutcome.NO_AUTHENTICATED_SESSION -> getString(R.string.verify_result_no_session)
                    MarkVerifiedOutcome.PREFIX_CONFLICT -> getString(R.string.verify_result_prefix_conflict)
                    MarkVerifiedOutcome.STORE_FULL -> getString(R.string.verify_result_store_full)
                    MarkVerifiedOutcome.STORE_UNREADABLE -> getString(R.string.verify_result_store_unreadable)
                    else -> getString(R.string.verify_unavailable)
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                // After verifying, the card is loaded again so it shows the new state.
                if (outcome == MarkVerifiedOutcome.VERIFIED) showSession(identity)
            }
        }
    }

    /** The meet flow: the host finds the phone showing [payload], then the person confirms its screen. */
    private fun meetScan(payload: Bvmid2Payload, confirm: Boolean?) {
        val host = MeetBridge.host
        // Without an available host the scan stops with a status line and no visit begins.
        if (host == null || !MeetBridge.available()) return meetStatus(getString(R.string.meet_unavailable))
        // The visit is begun or reused before the scan, so confirmScan records against this visit.
        val visit = visit()
        host.scan(payload, object : MeetBridge.ScanListener {
            override fun onSearching() = runOnUiThread { meetStatus(getString(R.string.meet_searching)) }

            override fun onReached(peer: IdentityFingerprint, node: NodeId) = runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                val name = IdentityHandle.fromPrefixHex(peer.nodePrefixHex)
                QrMeet.session.scanReached(peer, name)
                // A preset answer (the debug scan command) skips the dialog.
                if (confirm != null) return@runOnUiThread answer(host, peer, name, confirm, visit)
                MaterialAlertDialogBuilder(this@VerifyContactActivity)
                    .setTitle(R.string.meet_confirm_title)
                    .setMessage(R.string.meet_confirm_message)
                    .setPositiveButton(R.string.meet_confirm_yes) { _, _ -> answer(host, peer, name, true, visit) }
                    .setNegativeButton(R.string.meet_confirm_no) { _, _ -> answer(host, peer, name, false, visit) }
                    .show()
            }

            override fun onFailed(failure: MeetBridge.Failure) = runOnUiThread {
                meetStatus(
                    getString(
                        when (failure) {
                            MeetBridge.Failure.NOT_READY -> R.string.meet_not_ready
                            MeetBridge.Failure.NOT_FOUND -> R.string.meet_not_found
                            MeetBridge.Failure.COULD_NOT_CONNECT -> R.string.meet_could_not_connect
                        },
                    ),
                )
            }
        })
    }

    private fun answer(host: MeetBridge.Host, peer: IdentityFingerprint, name: String, yes: Boolean, visit: Long) {
        // The session's result is used from here on, not the raw yes or no.
        val confirmed = QrMeet.session.confirmScreen(peer, yes)
        // The answer is kept in the vault: whether this phone lets the peer recognise it. A screen
        // not confirmed leaves nothing stored about the phone that showed it.
        val vault = RotatingDiscovery.presenceVault()
        // With QlConsent off the answer is passed as null; the vault is usable only when the
        // screen was confirmed and the vault loads.
        QlConsent.confirmScan(
            QrMeet.visit, peer, if (QlConsent.enabled) confirmed else null,
            vaultUsable = confirmed && vault?.ensureLoaded() == true, visit,
        ) { recognise ->
            vault?.setVisible(peer.nodeId, recognise)
            // The stored answer is read back; check throws IllegalStateException if it differs
            // from what was set.
            check(vault?.answer(peer.nodeId) == recognise) { "Answer not stored" }
        }
        // The host learns the result whether or not the screen was confirmed.
        host.scanConfirmed(peer, confirmed)
        if (!confirmed) return meetStatus(getString(R.string.meet_cancelled_scan))
        meetStatus(QrMeet.session.message(peer, name) ?: "")
        findViewById<View>(R.id.verifyCallNowButton).apply {
            // "Call now" shows only if the session allows it at this moment; its tap calls this
            // peer through the host.
            isVisible = QrMeet.session.callNowVisible(peer, System.currentTimeMillis())
            setOnClickListener { host.callContact(peer) }
        }
    }

    /** A lease with [peer] was stored: the phones recognise each other and "Call now" shows. */
    private val leaseStored: (IdentityFingerprint) -> Unit = { peer ->
        runOnUiThread {
            // Ignored after destroy or when the session does not yet allow a call.
            if (!isDestroyed && QrMeet.session.callNowVisible(peer, System.currentTimeMillis())) {
                meetStatus(QrMeet.session.message(peer, IdentityHandle.fromPrefixHex(peer.nodePrefixHex)) ?: "")
                findViewById<View>(R.id.verifyCallNowButton).apply {
                    isVisible = true
                    // The host is read again at tap time, so a host that is gone by then makes the
                    // tap do nothing.
                    setOnClickListener { MeetBridge.host?.callContact(peer) }
                }
            }
        }
    }

    /** The "Visible nearby" switch: visible by this phone's handle, reachable apart from this screen. */
    private fun visibleNearby(on: Boolean) {
        val host = MeetBridge.host ?: return
        // Discovery is started or stopped only when the switch differs from what the host reports.
        if (on != host.reachableWithoutScreen()) {
            if (on) RotatingDiscovery.startVisibleByHandle() else RotatingDiscovery.stopVisibleByHandle()
        }
        // State is read back from the host after the change, so the display and status follow the
        // host rather than the switch.
        QrMeet.display.screenOnlyReachable = !host.reachableWithoutScreen()
        findViewById<TextView>(R.id.verifyAppearAs).text = OwnNearbyName.currentLine(this)
        meetStatus(if (host.reachableWithoutScreen()) "" else getString(R.string.ql_visibility_off_warning))
    }

    /**
     * An empty text hides the status line; any other text shows it.
     */
    private fun meetStatus(text: String) {
        findViewById<TextView>(R.id.verifyMeetStatus).apply {
            this.text = text
            isVisible = text.isNotEmpty()
        }
    }

    /** The debug meet commands (debug builds): show my code, or scan a given meet code. */
    private fun runDebugCommand() {
        // Runs only when a command was left; an unknown mode does nothing.
        val command = DebugMeetControl.takeCommand(this) ?: return
        when (command.mode) {
            "show" -> select(showMine = true)
            "scan" -> {
                select(showMine = false)
                // A code that does not parse only switches to the scan mode.
                Bvmid2.tryParse(command.code.orEmpty())?.let { meetScan(it, command.confirm) }
            }
        }
    }

    companion object {
        /** The debug meet extra (DebugMeetControl): run the command it left in the app's files. */
        const val EXTRA_DEBUG_MEET = "verify_debug_meet"
        private const val TAG_PREVIEW = "verify_scan_preview"
        /**
         * Side length in pixels of the generated QR image.
         */
        private const val QR_SIZE = 512

        /** Opens the verify screen. */
        fun intent(context: Context): Intent = Intent(context, VerifyContactActivity::class.java)

        /** [text] as a black-on-white QR code. */
        internal fun qrBitmap(text: String): Bitmap {
            // encode scales the code to QR_SIZE×QR_SIZE, quiet zone included.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
            // Pixels go in row-major order: index 515 gives column 515 % 512 = 3 and row 515 / 512
            // = 1, read as matrix[3, 1].
            val pixels = IntArray(QR_SIZE * QR_SIZE) { if (matrix[it % QR_SIZE, it / QR_SIZE]) Color.BLACK else Color.WHITE }
            // The stride equals the width, matching the row-major array above.
            return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888)
        }
    }
}
