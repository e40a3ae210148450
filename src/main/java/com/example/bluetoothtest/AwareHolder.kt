package com.example.bluetoothtest

/**
 * A claimant on the shared Aware link:
 *
 * - [onAttached] — a session is up.
 * - [onAwareDown] — Aware (or its data path) went away; stop using the
 *   session.
 * - [onAttachFailed] — attach could not complete.
 */
interface AwareHolder<S> {
    fun onAttached(session: S)
    fun onAwareDown(reason: AwareDownReason)
    /**
     * Fires before any session exists, so unlike onAttached no session is passed.
     */
    fun onAttachFailed(reason: AttachFailure)
}
