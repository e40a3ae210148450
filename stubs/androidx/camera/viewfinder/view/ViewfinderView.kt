// Stand-in for androidx.camera.viewfinder:viewfinder-view's ViewfinderView (the library is not
// served by the registry here): a working view with only the members this app calls. Both
// implementation modes are served by one TextureView.
package androidx.camera.viewfinder.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import androidx.camera.viewfinder.core.ScaleType
import androidx.camera.viewfinder.core.TransformationInfo
import androidx.camera.viewfinder.core.ViewfinderSurfaceRequest
import androidx.camera.viewfinder.core.ViewfinderSurfaceSession
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

/**
 * A view that lends a Surface for a [ViewfinderSurfaceRequest] and shows what a producer (the
 * camera) draws into it, rotated by [transformationInfo] and placed by [scaleType]. Call on the
 * main thread.
 */
class ViewfinderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    /** The `implementationMode` attr: 0 performance, 1 compatible. */
    val implementationMode: Int

    /** How the image fills the view; FILL_CENTER unless the `scaleType` attr says otherwise. */
    var scaleType: ScaleType = ScaleType.FILL_CENTER
        set(value) {
            field = value
            updateTransform()
        }

    /** The source's rotation and mirroring, applied on top of [scaleType]. */
    var transformationInfo: TransformationInfo = TransformationInfo(0, false)
        set(value) {
            field = value
            updateTransform()
        }

    private val textureView = TextureView(context)
    private var active: ViewfinderSurfaceSession? = null

    init {
        val values = context.obtainStyledAttributes(attrs, R.styleable.Viewfinder, defStyleAttr, 0)
        try {
            implementationMode = values.getInt(R.styleable.Viewfinder_implementationMode, 0)
            scaleType = ScaleType.entries[values.getInt(R.styleable.Viewfinder_scaleType, scaleType.ordinal)]
        } finally {
            values.recycle()
        }
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Lends a new Surface of the requested size; a session still open is closed first, since the
     * view shows one source at a time. The future completes at once.
     */
    fun requestSurfaceSessionAsync(request: ViewfinderSurfaceRequest): ListenableFuture<ViewfinderSurfaceSession> =
        CallbackToFutureAdapter.getFuture { completer ->
            active?.close()
            // A detached SurfaceTexture can be handed to the TextureView before it is drawn; the
            // view then releases the previous texture itself.
            val texture = SurfaceTexture(false).apply { setDefaultBufferSize(request.width, request.height) }
            textureView.setSurfaceTexture(texture)
            val surface = Surface(texture)
            val session = ViewfinderSurfaceSession(surface, request) { closing ->
                if (active === closing) active = null
                surface.release()
            }
            active = session
            updateTransform()
            completer.set(session)
            "ViewfinderView.requestSurfaceSessionAsync"
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateTransform()
    }

    // TextureView stretches the buffer over its bounds; the matrix undoes that, rotates the
    // buffer upright, mirrors it for a front lens, then scales and aligns it per scaleType.
    private fun updateTransform() {
        val request = active?.request ?: return
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f || request.width <= 0 || request.height <= 0) return
        val displayDegrees = (display?.rotation ?: Surface.ROTATION_0) * 90
        val info = transformationInfo
        val rotation = if (info.isSourceMirroredHorizontally) {
            (info.sourceRotation + displayDegrees) % 360
        } else {
            (info.sourceRotation - displayDegrees + 360) % 360
        }
        val quarterTurn = rotation % 180 != 0
        val rotatedWidth = (if (quarterTurn) request.height else request.width).toFloat()
        val rotatedHeight = (if (quarterTurn) request.width else request.height).toFloat()
        val cx = viewWidth / 2f
        val cy = viewHeight / 2f
        val fill = scaleType in setOf(ScaleType.FILL_START, ScaleType.FILL_CENTER, ScaleType.FILL_END)
        val scale = if (fill) {
            maxOf(viewWidth / rotatedWidth, viewHeight / rotatedHeight)
        } else {
            minOf(viewWidth / rotatedWidth, viewHeight / rotatedHeight)
        }
        val halfWidth = rotatedWidth * scale / 2f
        val halfHeight = rotatedHeight * scale / 2f
        val (dx, dy) = when (scaleType) {
            ScaleType.FILL_START, ScaleType.FIT_START -> (halfWidth - cx) to (halfHeight - cy)
            ScaleType.FILL_END, ScaleType.FIT_END -> (cx - halfWidth) to (cy - halfHeight)
            else -> 0f to 0f
        }
        val matrix = Matrix().apply {
            setScale(request.width / viewWidth, request.height / viewHeight, cx, cy)
            postRotate(rotation.toFloat(), cx, cy)
            if (info.isSourceMirroredHorizontally) postScale(-1f, 1f, cx, cy)
            postScale(scale, scale, cx, cy)
            postTranslate(dx, dy)
        }
        textureView.setTransform(matrix)
    }
}
