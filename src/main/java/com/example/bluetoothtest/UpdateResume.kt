package com.example.bluetoothtest

/** Decides what the Home screen does about updates when it resumes. */
object UpdateResume {
    /**
     * Nothing unless this build hosts the updater, is signed with our key and Home is idle. The
     * one-time question comes first, except on a debug benchmark launch, which runs the check it
     * was started for without asking; after the answer a check runs only with its switch on.
     */
    fun action(
        hosting: Boolean,
        ourSigner: Boolean,
        homeIdle: Boolean,
        askedAtMs: Long,
        debugEndToEndTrigger: Boolean,
        switchOn: Boolean,
    ): UpdateResumeAction = when {
        !hosting || !ourSigner || !homeIdle -> UpdateResumeAction.NOTHING
        debugEndToEndTrigger -> if (switchOn) UpdateResumeAction.CHECK_NOW else UpdateResumeAction.NOTHING
        askedAtMs == 0L -> UpdateResumeAction.ASK
        switchOn -> UpdateResumeAction.CHECK_NOW
        else -> UpdateResumeAction.NOTHING
    }
}
