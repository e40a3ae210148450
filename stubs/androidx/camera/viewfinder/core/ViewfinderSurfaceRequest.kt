// Stand-in for androidx.camera.viewfinder:viewfinder-core's ViewfinderSurfaceRequest (the library
// is not served by the registry here): only what this app calls.
package androidx.camera.viewfinder.core

/** Asks a viewfinder for a Surface whose buffers are [width] x [height] pixels. */
class ViewfinderSurfaceRequest(
    val width: Int,
    val height: Int,
)
