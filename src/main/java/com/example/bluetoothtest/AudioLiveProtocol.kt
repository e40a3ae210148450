package com.example.bluetoothtest

/** Classifies a stream offer by its capability bit 0x40 and stream dimensions. */
fun DiscoveryAnnouncement.streamOfferKind(): StreamOfferKind = when {
    (capabilitySummary and 0x40) == 0 -> StreamOfferKind.VIDEO
    // Bit 0x40 on something that is not a stream offer, or next to other capability bits, is
    // malformed.
    !isStreamOffer() -> StreamOfferKind.MALFORMED
    capabilitySummary != 0x40 -> StreamOfferKind.MALFORMED
    // Audio-only requires width, height and fps all zero.
    streamWidth == 0 && streamHeight == 0 && streamFps == 0 -> StreamOfferKind.AUDIO_ONLY
    else -> StreamOfferKind.MALFORMED
}

/** True only for a well-formed audio-only offer. */
fun DiscoveryAnnouncement.isAudioOnlyOffer(): Boolean =
    streamOfferKind() == StreamOfferKind.AUDIO_ONLY
