package com.example.bluetoothtest

internal object SilenceClassifier {

    /**
     * @param clientSilenced what the client reports about the microphone. Null
     *   means it says nothing, and nothing here is ever inferred from that.
     */
    fun classify(clientSilenced: Boolean?): SilenceCause =
        if (clientSilenced == true) SilenceCause.SYSTEM_SILENCED
        else SilenceCause.BLANK_CAPTURE

    /**
     * @param micToggleSupported whether the build reads the microphone toggle.
     */
    fun notice(cause: SilenceCause, micToggleSupported: Boolean): AudioCaptureNotice = when (cause) {
        // Both notices mean the client reported silencing; the toggle flag only picks the more
        // specific one.
        SilenceCause.SYSTEM_SILENCED -> if (micToggleSupported) {
            AudioCaptureNotice.MIC_PRIVACY_SWITCH
        } else {
            AudioCaptureNotice.MIC_BLOCKED
        }
        SilenceCause.BLANK_CAPTURE -> AudioCaptureNotice.CAPTURE_SILENT
    }

    /**
     * The notice for one fresh silent window.
     *
     * @param evidence when set, blank capture yields no notice.
     */
    fun episodeNotice(
        cause: SilenceCause,
        micToggleSupported: Boolean,
        evidence: Boolean,
    ): AudioCaptureNotice? {
        // Evidence suppresses only blank capture; a reported silencing still yields a notice.
        if (evidence && cause == SilenceCause.BLANK_CAPTURE) return null
        return notice(cause, micToggleSupported)
    }

    /**
     * Whether the source may be changed for this cause; only for blank capture.
     */
    fun mayChangeSource(cause: SilenceCause): Boolean =
        cause == SilenceCause.BLANK_CAPTURE
}
