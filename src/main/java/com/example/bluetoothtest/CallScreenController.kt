/*
 * Arranges the in-call screen so one of two video containers fills the screen and the other floats
 * as a draggable picture-in-picture tile pinned to a corner, and shows a status label for the
 * remote video. The init block wires outline, touch, click and layout listeners. After that,
 * applyArrangement sizes both containers and placePip positions the tile inside the area left
 * between the insets, the top bar and the bottom bars. Layout changes, inset updates and drags all
 * end in placePip, and a tap on the tile swaps the two roles. Remote-video state is recomputed on
 * frame, camera and media-phase events, and by a main-thread ticker that runs only between
 * setForeground(true) and setForeground(false), so stalled frames can be noticed.
 */
package com.example.bluetoothtest

import android.graphics.Bitmap
import android.graphics.Outline
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import kotlin.math.hypot

/** Controls the in-call screen layout: remote video, self-view PIP, and self-view swap behavior. */
internal class CallScreenController(
    private val callScreen: FrameLayout,
    private val remoteContainer: FrameLayout,
    private val remoteCameraOff: TextView,
    private val remoteStateText: TextView,
    private val localContainer: FrameLayout,
    private val localViewfinder: View,
    private val localRawPreview: ImageView,
    private val topBar: ViewGroup,
    private val infoButton: ImageButton,
    private val profileText: TextView,
    private val bottomBars: List<View>,
) {
    /**
     * NONE hides the self-view container and forces the remote video to be the large view; CAMERA
     * shows localViewfinder, and RAW shows localRawPreview, which is fed through showRawFrame.
     */
    enum class LocalPreview { NONE, CAMERA, RAW }

    private val context = callScreen.context
    private val density = context.resources.displayMetrics.density
    /**
     * Distance in pixels a finger must move from the down point before a touch on the tile counts
     * as a drag rather than a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The ticker runs and reposts itself on the main looper, so the view updates in
     * updateRemoteState happen on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Captured once so setInsets adds the top inset to the original padding instead of stacking
     * insets on repeated calls.
     */
    private val topBarBasePadding = topBar.paddingTop
    /**
     * The bars get a higher translationZ than the tile, so they stay above it.
     */
    private val pipZ = 6f * density
    private val overlayZ = 12f * density
    private val pipCornerRadius = 12f * density
    private val pipMargin = 12f * density
    private val remoteBorder = ContextCompat.getDrawable(context, R.drawable.call_pip_border)
    private val localBorder = ContextCompat.getDrawable(context, R.drawable.call_pip_border)

    /**
     * Kept so pipArea can keep the tile clear of system bars.
     */
    private var insetLeft = 0
    private var insetTop = 0
    private var insetRight = 0
    private var insetBottom = 0
    /**
     * The user's swap choice; largeView honours it only while a local preview exists.
     */
    private var localLarge = false
    private var localPreview = LocalPreview.NONE
    /**
     * Corner the tile rests in; a drag replaces it through snapCorner, and reset returns it to
     * top-right.
     */
    private var corner = CallPipCorner.TOP_RIGHT
    private var detailsVisible = false

    // Remote-video state tracking (see updateRemoteState)
    private var mediaPhase = false
    private var remoteCameraEnabled = true
    /**
     * True after reset or a camera re-enable until the next frame arrives.
     */
    private var awaitingRemoteFrame = true
    /**
     * Timestamp of the latest frame, with 0 meaning none yet; it is aged against System.nanoTime,
     * so callers must pass values from that clock.
     */
    private var lastRemoteFrameNs = 0L
    /**
     * Prevents a second post of the ticker when setForeground(true) is called repeatedly.
     */
    private var tickerRunning = false
    /**
     * Last state shown; updateRemoteState touches the label only when the computed state differs.
     */
    private var remoteState = CallRemoteVideoState.NONE

    init {
        // Lift the top and bottom bars above both the video and the PIP.
        topBar.translationZ = overlayZ
        // Only bars that are ViewGroups are lifted; other bar views keep their elevation.
        bottomBars.filterIsInstance<ViewGroup>().forEach { it.translationZ = overlayZ }

        // The radius is read whenever the outline is rebuilt, so whichever container is currently
        // the tile is rounded and the full-screen one is square.
        val rounded = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val radius = if (view === smallView()) pipCornerRadius else 0f
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        // Both containers get the same listeners because either can become the tile after a swap.
        for (container in arrayOf(remoteContainer, localContainer)) {
            container.outlineProvider = rounded
            container.clipToOutline = true
            container.setOnTouchListener(PipTouchListener())
            container.setOnClickListener {
                // Clicks on the full-screen container are ignored; only a tap on the tile swaps.
                if (it === smallView()) {
                    swap()
                }
            }
        }
        infoButton.setOnClickListener { setDetailsVisible(!detailsVisible) }

        // pipArea depends on the bounds of the screen, the top bar and the bottom bars, so a
        // layout change in any of them re-places the tile without animation.
        val relayout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            placePip(animated = false)
        }
        callScreen.addOnLayoutChangeListener(relayout)
        topBar.addOnLayoutChangeListener(relayout)
        bottomBars.forEach { it.addOnLayoutChangeListener(relayout) }
        applyArrangement()
    }

    fun setInsets(left: Int, top: Int, right: Int, bottom: Int) {
        insetLeft = left
        insetTop = top
        insetRight = right
        insetBottom = bottom
        topBar.setPadding(
            topBar.paddingLeft, topBarBasePadding + top,
            topBar.paddingRight, topBar.paddingBottom,
        )
        // The new insets change pipArea, so the tile is repositioned at once.
        placePip(animated = false)
    }

    /**
     * Returns the screen to its first-call state; the remote flags are cleared before
     * updateRemoteState so the state is recomputed from scratch.
     */
    fun reset() {
        localLarge = false
        corner = CallPipCorner.TOP_RIGHT
        // Also clears localLarge and reapplies the arrangement, leaving the remote video full
        // screen.
        setLocalPreview(LocalPreview.NONE, VideoScaleMode.FILL)
        localRawPreview.setImageDrawable(null)
        profileText.text = ""
        infoButton.visibility = View.INVISIBLE
        setDetailsVisible(false)
        mediaPhase = false
        remoteCameraEnabled = true
        awaitingRemoteFrame = true
        lastRemoteFrameNs = 0L
        updateRemoteState()
    }

    /** Which self-view preview backend currently fills [localViewfinder]/[localRawPreview]. */
    fun setLocalPreview(preview: LocalPreview, scaleMode: VideoScaleMode) {
        localPreview = preview
        localViewfinder.visibility = if (preview == LocalPreview.CAMERA) View.VISIBLE else View.GONE
        localRawPreview.visibility = if (preview == LocalPreview.RAW) View.VISIBLE else View.GONE
        localRawPreview.scaleType = when (scaleMode) {
            VideoScaleMode.FILL -> ImageView.ScaleType.CENTER_CROP
            VideoScaleMode.FIT -> ImageView.ScaleType.FIT_CENTER
        }
        localContainer.visibility = if (preview != LocalPreview.NONE) View.VISIBLE else View.GONE
        if (preview == LocalPreview.NONE) {
            localRawPreview.setImageDrawable(null)
            localLarge = false
        }
        applyArrangement()
    }

    /**
     * Frames that arrive while the preview is not RAW are dropped.
     */
    fun showRawFrame(bitmap: Bitmap) {
        if (localPreview == LocalPreview.RAW) {
            localRawPreview.setImageBitmap(bitmap)
        }
    }

    /** The info button stays hidden until profile text arrives. */
    fun setProfileText(text: String) {
        profileText.text = text
        infoButton.visibility = View.VISIBLE
        profileText.visibility = if (detailsVisible) View.VISIBLE else View.GONE
    }

    private fun setDetailsVisible(visible: Boolean) {
        detailsVisible = visible
        // Empty profile text stays hidden even when details are requested.
        profileText.visibility = if (visible && profileText.text.isNotEmpty()) View.VISIBLE else View.GONE
        infoButton.contentDescription = context.getString(
            if (visible) R.string.call_hide_details else R.string.call_show_details,
        )
    }

    fun setMediaPhase(active: Boolean) {
        // Repeated calls with the same value do nothing.
        if (mediaPhase == active) return
        mediaPhase = active
        updateRemoteState()
    }

    fun setRemoteCameraEnabled(enabled: Boolean) {
        remoteCameraEnabled = enabled
        // Re-enabling waits for a fresh frame before the video counts as live again.
        if (enabled) awaitingRemoteFrame = true
        updateRemoteState()
    }

    /**
     * On most frames this only records the time; the ticker does the aging, and a full
     * re-evaluation happens only on the first frame or when leaving FROZEN.
     */
    fun onRemoteFrame(nowNs: Long) {
        lastRemoteFrameNs = nowNs
        if (awaitingRemoteFrame) {
            awaitingRemoteFrame = false
            updateRemoteState()
        } else if (remoteState == CallRemoteVideoState.FROZEN) {
            // A frame arrived while frozen; re-evaluate the state.
            updateRemoteState()
        }
    }

    /** Drives the periodic state re-evaluation (detecting frozen video). */
    fun setForeground(foreground: Boolean) {
        if (foreground) {
            // Time spent backgrounded must not count as frozen video.
            if (lastRemoteFrameNs > 0) lastRemoteFrameNs = System.nanoTime()
            if (!tickerRunning) {
                tickerRunning = true
                handler.post(ticker)
            }
        } else {
            tickerRunning = false
            handler.removeCallbacks(ticker)
        }
    }

    /**
     * Re-evaluates every REMOTE_STATE_TICK_MS and reposts itself until setForeground(false)
     * removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updateRemoteState()
            handler.postDelayed(this, REMOTE_STATE_TICK_MS)
        }
    }

    private fun updateRemoteState() {
        // Example: a frame stamped 600 ms ago gives frameAgeMs 600; no frame yet gives null.
        val frameAgeMs = (if (lastRemoteFrameNs > 0) lastRemoteFrameNs else null)
            ?.let { (System.nanoTime() - it) / 1_000_000 }
        val state = callRemoteVideoState(
            mediaPhase,
            remoteCameraEnabled,
            awaitingRemoteFrame,
            frameAgeMs,
        )
        if (state == remoteState) return
        remoteState = state
        Log.i("BluetoothVideo", "Call screen: remote video ${state.name.lowercase()}")
        // NONE and PAUSED show no label, so the label is hidden for them.
        val message = when (state) {
            CallRemoteVideoState.CONNECTING -> context.getString(R.string.call_remote_video_connecting)
            CallRemoteVideoState.FROZEN -> context.getString(R.string.call_remote_video_frozen)
            CallRemoteVideoState.NONE, CallRemoteVideoState.PAUSED -> null
        }
        remoteStateText.text = message.orEmpty()
        remoteStateText.visibility = if (message != null) View.VISIBLE else View.GONE
    }

    val remoteLarge: Boolean
        get() = largeView() === remoteContainer

    /**
     * The self-view is large only if the user swapped and a local preview exists; otherwise the
     * remote video fills the screen.
     */
    private fun largeView(): FrameLayout = if (localLarge && localPreview != LocalPreview.NONE) {
        localContainer
    } else {
        remoteContainer
    }

    /**
     * Always the container that is not large; with no preview this is the local container, which
     * is then GONE.
     */
    private fun smallView(): FrameLayout = if (largeView() === localContainer) {
        remoteContainer
    } else {
        localContainer
    }

    private fun swap() {
        // With no self-view there is nothing to swap with.
        if (localPreview == LocalPreview.NONE) return
        localLarge = !localLarge
        Log.i("BluetoothVideo", "Call screen: ${if (localLarge) "self-view" else "remote video"} is large")
        applyArrangement()
    }

    private fun applyArrangement() {
        val large = largeView()
        val small = smallView()
        val (width, height) = pipSize()

        // Stops a pending snap animation so it cannot move the container after it becomes full
        // screen.
        large.animate().cancel()
        large.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        large.translationX = 0f
        large.translationY = 0f
        large.translationZ = 0f
        large.foreground = null
        large.isClickable = false

        // The tile is anchored at the parent's top-left, so its translation values act as its
        // position.
        small.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.TOP or Gravity.LEFT)
        small.translationZ = pipZ
        small.foreground = if (small === localContainer) localBorder else remoteBorder
        small.isClickable = true

        // Corner radius depends on which view is PIP, so the outlines must be re-read.
        large.invalidateOutline()
        small.invalidateOutline()

        val remoteIsSmall = small === remoteContainer
        remoteContainer.contentDescription = context.getString(
            if (remoteIsSmall) R.string.call_remote_video_movable else R.string.call_remote_video,
        )
        localContainer.contentDescription = context.getString(
            if (remoteIsSmall) R.string.call_local_video else R.string.call_local_video_movable,
        )

        // Status labels over the remote video shrink while it is the PIP.
        val unit = TypedValue.COMPLEX_UNIT_SP
        // Example: as the tile the labels use 11sp text with 8dp by 5dp padding; when the remote
        // video is full screen they use 16sp with 16dp by 10dp.
        val messageSize = if (remoteIsSmall) 11f else 16f
        val messageHorizontalPadding = (if (remoteIsSmall) 8 else 16) * density
        val messageVerticalPadding = (if (remoteIsSmall) 5 else 10) * density
        for (label in listOf(remoteCameraOff, remoteStateText)) {
            label.setTextSize(unit, messageSize)
            label.setPadding(
                messageHorizontalPadding.toInt(), messageVerticalPadding.toInt(),
                messageHorizontalPadding.toInt(), messageVerticalPadding.toInt(),
            )
        }

        placePip(animated = false)
    }

    private fun pipSize(): Pair<Int, Int> {
        val metrics = context.resources.displayMetrics
        // Before the first layout the screen width is 0, so the display's short edge is used
        // instead; for example, a 1080x2400 display gives 1080.
        val shortEdge = minOf(callScreen.width, callScreen.height).takeIf { it > 0 }
            ?: minOf(metrics.widthPixels, metrics.heightPixels)
        return CallPipLayout.sizePx(shortEdge, density)
    }

    private fun pipArea(): CallPipArea {
        // The tile stays below whichever is lower, the top inset or the top bar, plus the margin.
        val top = maxOf(insetTop, topBar.bottom).toFloat() + pipMargin
        // The bottom edge is the highest content top among visible bars with a height; hidden or
        // zero-height bars are skipped. With none left, it is the screen height minus the bottom
        // inset. Example: a bar at top 2000 with paddingTop 24 and a density of 2.75 gives a
        // bottom of 2024 - 33 = 1991.
        val buttonsTop = bottomBars
            .filter { it.visibility != View.GONE && it.height > 0 }
            .minOfOrNull { it.top + it.paddingTop }
            ?: (callScreen.height - insetBottom)
        return CallPipArea(
            left = insetLeft + pipMargin,
            top = top,
            right = callScreen.width - insetRight - pipMargin,
            bottom = buttonsTop + 0f - pipMargin,
        )
    }

    private fun placePip(animated: Boolean) {
        // Nothing can be placed before the screen has been measured.
        if (callScreen.width == 0 || callScreen.height == 0) return
        val view = smallView()
        val (width, height) = pipSize()
        // For example, after a rotation changes the short edge the tile keeps its old size;
        // applyArrangement is posted, and since it ends in placePip, positioning is retried with
        // the new size.
        if (view.layoutParams.width != width || view.layoutParams.height != height) {
            // The PIP size is stale; re-apply the arrangement first instead of
            // positioning against the old geometry.
            callScreen.post(::applyArrangement)
            return
        }
        val position = CallPipLayout.cornerPosition(corner, width, height, pipArea())
        if (animated) {
            view.animate().translationX(position.first).translationY(position.second)
                .setDuration(PIP_SNAP_MS).setInterpolator(DecelerateInterpolator()).start()
        } else if (view.translationX != position.first || view.translationY != position.second) {
            view.animate().cancel()
            view.translationX = position.first
            view.translationY = position.second
        }
    }

    /**
     * One instance per container, so each container keeps its own gesture fields.
     */
    private inner class PipTouchListener : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f
        private var startX = 0f
        private var startY = 0f
        private var dragging = false
        private var velocity: VelocityTracker? = null

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // The large view keeps its listener attached; only the PIP is draggable.
            if (view !== smallView() || localPreview == LocalPreview.NONE) return false
            val width = view.width
            val height = view.height
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    view.animate().cancel()
                    // Raw screen coordinates are used because the tile itself moves during the
                    // drag, which would shift view-relative coordinates.
                    downX = event.rawX
                    downY = event.rawY
                    startX = view.translationX
                    startY = view.translationY
                    dragging = false
                    // Releases a tracker left over from a gesture that ended without UP or CANCEL.
                    velocity?.recycle()
                    velocity = VelocityTracker.obtain().also { it.track(event) }
                }

                MotionEvent.ACTION_MOVE -> {
                    velocity?.track(event)
                    val deltaX = event.rawX - downX
                    val deltaY = event.rawY - downY
                    if (!dragging && hypot(deltaX, deltaY) > touchSlop) {
                        dragging = true
                        // Once dragging, parents stop intercepting so the gesture is not taken
                        // away mid-drag.
                        view.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    if (dragging) {
                        val position = CallPipLayout.clampPosition(
                            startX + deltaX, startY + deltaY, width, height, pipArea(),
                        )
                        view.translationX = position.first
                        view.translationY = position.second
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val tracker = velocity
                    velocity = null
                    if (dragging) {
                        // Velocity is in pixels per second and is passed to snapCorner with the
                        // release position to choose the corner.
                        tracker?.computeCurrentVelocity(1000)
                        corner = CallPipLayout.snapCorner(
                            view.translationX, view.translationY,
                            width, height, pipArea(),
                            tracker?.xVelocity ?: 0f, tracker?.yVelocity ?: 0f,
                        )
                        placePip(animated = true)
                    } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                        view.performClick()
                    } else {
                        // A cancelled tap animates the tile back to its current corner.
                        placePip(animated = true)
                    }
                    tracker?.recycle()
                    dragging = false
                }

                else -> {}
            }
            return true
        }

        /**
         * Feeds a copy of the event with raw screen coordinates, so the velocity is not skewed by
         * the tile's own movement; the copy is recycled after use.
         */
        private fun VelocityTracker.track(event: MotionEvent) {
            val rawEvent = MotionEvent.obtain(event)
            rawEvent.setLocation(event.rawX, event.rawY)
            addMovement(rawEvent)
            rawEvent.recycle()
        }
    }

    private companion object {
        const val PIP_SNAP_MS = 180L
        const val REMOTE_STATE_TICK_MS = 250L
    }
}
