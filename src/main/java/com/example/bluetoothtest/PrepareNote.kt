package com.example.bluetoothtest

/** One thing the user should know about how their file was prepared. */
enum class PrepareNote {
    /** A photo was re-encoded. */
    PHOTO_REENCODED,

    /** JPEG metadata was removed. */
    JPEG_METADATA_REMOVED,

    /** The original was kept and may still carry hidden data. */
    ORIGINAL_MAY_CARRY_HIDDEN_DATA,

    /** An animation was sent unchanged. */
    ANIMATION_KEPT_UNCHANGED,

    /** A JPEG that could not be read was re-encoded. */
    JPEG_UNREADABLE_REENCODED,

    /** A video was remuxed without location data. */
    VIDEO_REMUXED_NO_LOCATION,

    /** The video was sent as the picked file and may carry location. */
    VIDEO_SENT_AS_FILE_MAY_CARRY_LOCATION,

    /** The file was sent exactly as picked. */
    SENT_AS_IS,
}
