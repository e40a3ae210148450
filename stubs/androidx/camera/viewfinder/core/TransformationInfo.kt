// Stand-in for androidx.camera.viewfinder:viewfinder-core's TransformationInfo (the library is not
// served by the registry here): only the fields the viewfinder stand-in reads.
package androidx.camera.viewfinder.core

/**
 * How the source buffer relates to the device's natural orientation: the clockwise rotation
 * (degrees) that makes it upright, and whether it is a mirror image (front cameras).
 */
class TransformationInfo(
    val sourceRotation: Int,
    val isSourceMirroredHorizontally: Boolean,
)
