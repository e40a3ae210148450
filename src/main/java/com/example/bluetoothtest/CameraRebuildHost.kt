package com.example.bluetoothtest

/** The camera-side operations a rebuild may ask for. */
interface CameraRebuildHost {
    /**
     * Whether a capture session currently exists on this host.
     */
    fun hasSession(): Boolean
    fun closeSession()
    fun closeDevice()
    fun openDevice()
    fun createSession()
    fun rebuildFailed(message: String)
    fun log(message: String)
}
