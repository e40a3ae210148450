package com.example.bluetoothtest

/**
 * Order in which call media is started. With [cameraFirst] the camera is
 * started before the audio session and the microphone; otherwise the camera
 * is started last. Without video the camera start step is left out.
 */
object CallMediaStartOrder {

    enum class Step { FOREGROUND_SERVICE, AUDIO_SESSION, MUTE_STATE, CAMERA_FLAGS, LOCAL_PREVIEW, CONTROL_LABELS, MICROPHONE_START, CAMERA_START }

    fun plan(cameraFirst: Boolean, video: Boolean): List<Step> {
        // Both orders start the foreground service first and the microphone after the audio
        // session. They differ in where AUDIO_SESSION and CAMERA_START sit.
        val steps = if (cameraFirst) {
            listOf(
                Step.FOREGROUND_SERVICE,
                Step.MUTE_STATE,
                Step.CAMERA_FLAGS,
                Step.LOCAL_PREVIEW,
                Step.CAMERA_START,
                Step.AUDIO_SESSION,
                Step.CONTROL_LABELS,
                Step.MICROPHONE_START,
            )
        } else {
            listOf(
                Step.FOREGROUND_SERVICE,
                Step.AUDIO_SESSION,
                Step.MUTE_STATE,
                Step.CAMERA_FLAGS,
                Step.LOCAL_PREVIEW,
                Step.CONTROL_LABELS,
                Step.MICROPHONE_START,
                Step.CAMERA_START,
            )
        }
        // CAMERA_START occurs once in either list, so removing it leaves seven steps for an
        // audio-only call.
        return if (video) steps else steps - Step.CAMERA_START
    }

    /**
     * Walks [plan] in order until a step fails. Returns true only when
     * every step succeeded.
     */
    fun run(cameraFirst: Boolean, video: Boolean, step: (Step) -> Boolean): Boolean =
        plan(cameraFirst, video).all(step)
}
