package com.example.bluetoothtest

fun encodedBufferFlags(
    droppability: BitstreamDroppability?,
    codecConfig: Boolean,
    keyFrame: Boolean,
    bytes: ByteArray,
): Int = when {
    // Codec config wins over keyframe. Both still pass bytes to droppability, and its result is
    // ignored here.
    codecConfig -> {
        droppability?.observeCodecConfig(bytes)
        1
    }
    keyFrame -> {
        droppability?.isDroppable(bytes, isKeyframe = true)
        2
    }
    else -> {
        // Frames not known to be droppable stay unflagged.
        val droppable = droppability?.isDroppable(bytes, isKeyframe = false) == true
        if (droppable) 128 else 0
    }
}
