package com.example.bluetoothtest

/**
 * Source-side mesh sink for signed audio live records.
 */
interface AudioLiveSink {
    /** Sends an already-signed audio record to the mesh. */
    fun sendAudioLiveRecord(record: AudioLiveSignedRecord)

    /** Drops still-queued audio and returns how many records were dropped. */
    fun discardQueuedAudio(): Int
}
