package com.lorvitro.multisampleplayer.performance

import com.lorvitro.multisampleplayer.performance.ClipEventType.NoteOff
import com.lorvitro.multisampleplayer.performance.ClipEventType.NoteOn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PerformanceRecorderTest {
    private var now = 10_000L
    private val recorder = PerformanceRecorder { now }
    private val settings = ClipSettings(bpm = 120, bars = 1, meter = ClipMeter(4, 4))

    @Test
    fun timesEventsFromStartAndClosesHeldNotesAtTheClipEnd() {
        recorder.start(settings)
        now += 100; recorder.recordNoteOn(60, 100)
        now += 300; recorder.recordNoteOff(60)
        recorder.recordNoteOff(61)
        now += 100; recorder.recordNoteOn(64, 0)
        now += 5_000

        val clip = recorder.finish()!!

        assertFalse(recorder.isRecording)
        assertEquals(
            listOf(
                ClipEvent(100, NoteOn, 60, 100),
                ClipEvent(400, NoteOff, 60, 0),
                ClipEvent(500, NoteOn, 64, 1),
                ClipEvent(2000, NoteOff, 64, 0),
            ),
            clip.events,
        )
    }

    @Test
    fun stopsAtTheNoteLimitAndGivesNoClipWithoutNotes() {
        recorder.start(settings)
        assertNull(recorder.finish())

        recorder.start(settings)
        repeat(CLIP_MAX_NOTE_ONS + 1) { recorder.recordNoteOn(60, 100); recorder.recordNoteOff(60) }
        assertTrue(recorder.noteLimitReached)
        assertEquals(CLIP_MAX_NOTE_ONS, recorder.finish()!!.noteOnCount)
    }
}
