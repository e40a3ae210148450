// Stand-in for androidx.camera.viewfinder:viewfinder-core's ViewfinderSurfaceSession (the library
// is not served by the registry here): only what this app calls.
package androidx.camera.viewfinder.core

import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A Surface lent by a viewfinder for one [request]. [close] hands it back; the viewfinder then
 * releases it, so a producer must stop drawing into [surface] first.
 */
class ViewfinderSurfaceSession(
    val surface: Surface,
    val request: ViewfinderSurfaceRequest,
    private val onClose: (ViewfinderSurfaceSession) -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        // Only the first close hands the surface back.
        if (closed.compareAndSet(false, true)) onClose(this)
    }
}
