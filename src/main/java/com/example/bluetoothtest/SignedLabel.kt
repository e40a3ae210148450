/*
 * Holds a parsed label's fields and the bytes its signature covers.
 */
package com.example.bluetoothtest

/** A parsed, signed label. */
class SignedLabel(
    val kindValue: Int,
    val spki: ByteArray,
    val sequence: Long,
    val binding: LabelBinding,
    val text: String,
    val signature: ByteArray,
    val encoded: ByteArray,
    internal val signedBytes: ByteArray
) {
    /**
     * Decoded on each read from the raw kindValue.
     */
    val kind: LabelKind? get() = LabelKind.fromWire(kindValue)
}
