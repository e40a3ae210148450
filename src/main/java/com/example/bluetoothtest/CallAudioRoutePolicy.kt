/*
 * Turns speakerphone on at start for video calls, then follows layout until the user picks a
 * route.
 */
package com.example.bluetoothtest

class CallAudioRoutePolicy(callType: CallType) {
    private var userChose = false

    val initialSpeakerOn: Boolean = callType == CallType.VIDEO

    fun onUserChoice() {
        userChose = true
    }

    /**
     * Null once the user has chosen.
     */
    fun speakerForLayout(layout: CallLayout): Boolean? =
        if (userChose) null else layout == CallLayout.VIDEO
}
