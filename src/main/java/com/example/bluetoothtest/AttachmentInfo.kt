package com.example.bluetoothtest

/** Attachment metadata together with its current transfer state. */
class AttachmentInfo(
    /** File ID as hex. */
    val fileIdHex: String,
    val presentation: Presentation,
    val totalSize: Long,
    val sha256: ByteArray,
    val name: String,
    val mime: String,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val thumbnail: ByteArray,
    val segmentCount: Int,
    @Volatile var state: FileState,
    @Volatile var vaultId: String?,
)
