package com.example.bluetoothtest

import android.content.Context
import android.media.session.MediaSession
import android.media.session.PlaybackState

/**
 * The media session of a listen: a headset or lock-screen play/pause press mutes or unmutes the
 * stream, since a live stream cannot pause. One session at a time.
 */
object AudioLiveMediaSession {
    private var session: MediaSession? = null

    /** Opens the session; each media-button play or pause calls [onToggleMute]. */
    @Synchronized
    fun open(context: Context, onToggleMute: () -> Unit) {
        close()
        val opened = MediaSession(context, "AudioLive")
        opened.setCallback(object : MediaSession.Callback() {
            override fun onPlay() = onToggleMute()

            override fun onPause() = onToggleMute()
        })
        // Always reported as playing: the button toggles mute, never the stream.
        opened.setPlaybackState(
            PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build(),
        )
        opened.isActive = true
        session = opened
    }

    /** Releases the session, if one is open. */
    @Synchronized
    fun close() {
        session?.let { runCatching { it.release() } }
        session = null
    }
}
