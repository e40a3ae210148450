package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SilenceClassifierTest {
    @Test
    fun onlyAReportedSilencingBlamesTheSystem() {
        assertEquals(SilenceCause.SYSTEM_SILENCED, SilenceClassifier.classify(true))
        // Saying nothing is not evidence of a silenced microphone.
        assertEquals(SilenceCause.BLANK_CAPTURE, SilenceClassifier.classify(null))
        assertEquals(SilenceCause.BLANK_CAPTURE, SilenceClassifier.classify(false))
    }

    @Test
    fun noticesAndSourceChangesFollowTheCause() {
        val silenced = SilenceCause.SYSTEM_SILENCED
        val blank = SilenceCause.BLANK_CAPTURE
        assertEquals(AudioCaptureNotice.MIC_PRIVACY_SWITCH, SilenceClassifier.notice(silenced, true))
        assertEquals(AudioCaptureNotice.MIC_BLOCKED, SilenceClassifier.notice(silenced, false))
        assertEquals(AudioCaptureNotice.CAPTURE_SILENT, SilenceClassifier.notice(blank, true))
        // Evidence of sound suppresses the blank-capture notice, never a reported silencing.
        assertNull(SilenceClassifier.episodeNotice(blank, true, evidence = true))
        assertEquals(AudioCaptureNotice.MIC_BLOCKED, SilenceClassifier.episodeNotice(silenced, false, evidence = true))
        // Switching the capture source cannot help a microphone the system silenced.
        assertTrue(SilenceClassifier.mayChangeSource(blank))
        assertFalse(SilenceClassifier.mayChangeSource(silenced))
    }
}
