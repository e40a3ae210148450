/*
 * Holds the proximity lock while the speaker is off and gives it back when the speaker comes on or
 * on close; with a null lock every call does nothing.
 */
package com.example.bluetoothtest

class ProximityScreenOff(private val lock: ProximityLock?) {

    val active: Boolean get() = lock?.held == true

    @Synchronized
    fun onSpeakerChanged(speakerOn: Boolean) {
        val l = lock ?: return
        if (speakerOn) {
            if (l.held) l.release()
        } else if (!l.held) {
            l.acquire()
        }
    }

    @Synchronized
    fun close() {
        val l = lock ?: return
        if (l.held) l.release()
    }
}
