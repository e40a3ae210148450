// Stand-in for androidx.camera.viewfinder:viewfinder-core's ScaleType (the library is not served
// by the registry here). The order matches the scaleType attr values in res/values/attrs.xml.
package androidx.camera.viewfinder.core

/** How the viewfinder places the camera image in its bounds: fill (crop) or fit (letterbox). */
enum class ScaleType {
    FILL_START,
    FILL_CENTER,
    FILL_END,
    FIT_START,
    FIT_CENTER,
    FIT_END,
}
