package com.example.bluetoothtest

/** What the Home screen does about updates when it resumes. */
enum class UpdateResumeAction {
    ASK,
    CHECK_NOW,
    NOTHING,
}
