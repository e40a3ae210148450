package com.example.bluetoothtest

/**
 * What to do when a call's hardware permissions were not granted.
 */
object CallMediaAccess {
    enum class Use { ANSWER, PLACE, CAMERA_ON }

    data class Access(
        val granted: Boolean,
        /** False once the system has answered "never" — then asking again does nothing. */
        val canAskAgain: Boolean = true,
    )

    enum class Need { NEARBY, CAMERA, MICROPHONE }

    enum class Step {
        PROCEED,
        /** Continue as a voice call instead. */
        VOICE_INSTEAD,
        TELL,
    }

    data class Outcome(
        val step: Step,
        val missing: Set<Need> = emptySet(),
        /** Whether a refused permission can only be granted from the system settings. */
        val openSettings: Boolean = false,
    )

    fun decide(
        use: Use,
        video: Boolean,
        camera: Access,
        microphone: Access,
        nearby: Access,
        voiceCallsOn: Boolean,
        voiceWhenCameraRefused: Boolean,
    ): Outcome {
        /**
         * Camera counts only for video calls; nearby and microphone are checked for every use.
         */
        val refused = buildList {
            if (!nearby.granted) add(Need.NEARBY to nearby)
            if (video && !camera.granted) add(Need.CAMERA to camera)
            if (!microphone.granted) add(Need.MICROPHONE to microphone)
        }
        /**
         * When everything is granted, the call proceeds whatever the use or switches.
         */
        if (refused.isEmpty()) return Outcome(Step.PROCEED)

        val missing = refused.map { it.first }.toSet()
        /**
         * Settings are needed if any single refused permission can no longer be requested.
         */
        val openSettings = refused.any { !it.second.canAskAgain }
        val voiceForm = when (use) {
            // Answering can always drop to voice. Placing can only drop to voice when voice calls
            // are on.
            Use.ANSWER -> true
            Use.PLACE -> voiceCallsOn
            // Turning the camera on has no voice form to fall back to.
            Use.CAMERA_ON -> false
        }
        // Only a lone missing camera falls back to voice.
        if (voiceWhenCameraRefused && voiceForm && missing == setOf(Need.CAMERA)) {
            // Proceeding as voice needs no camera, so settings are not offered even if the camera
            // is blocked for good.
            return Outcome(Step.VOICE_INSTEAD, missing, openSettings = false)
        }
        return Outcome(Step.TELL, missing, openSettings)
    }

    /** One structured line per refusal. */
    fun line(use: Use, video: Boolean, outcome: Outcome, switchOn: Boolean): String =
        "call_media_refused: use=${use.name.lowercase()} | video=$video | " +
            "missing=${outcome.missing.joinToString("+") { it.name.lowercase() }} | " +
            "step=${outcome.step.name.lowercase()} | openSettings=${outcome.openSettings} | " +
            "voiceWhenCameraRefused=$switchOn"
}
