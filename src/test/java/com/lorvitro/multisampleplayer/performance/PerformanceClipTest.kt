/*
 * Checks the text form of PerformanceClip and its quantize step. Results are compared with
 * guarded(), the form deserialize returns.
 */
package com.lorvitro.multisampleplayer.performance

import com.lorvitro.multisampleplayer.performance.ClipEventType.NoteOff
import com.lorvitro.multisampleplayer.performance.ClipEventType.NoteOn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PerformanceClipTest {
    /**
     * Every clip here is 120 BPM, one bar of 4/4.
     */
    private fun clip(vararg events: ClipEvent) = PerformanceClip(120, 1, 4, 4, events.toList())

    @Test
    fun serializeRoundTripsAndAcceptsTheLegacyHeader() {
        val clip = clip(
            ClipEvent(500, NoteOff, 60, 0),
            ClipEvent(0, NoteOn, 60, 100),
            ClipEvent(250, NoteOn, 64, 90),
            ClipEvent(1000, NoteOff, 64, 0),
        )
        val text = clip.serialize()
        // Events come out sorted by time, after a header of tag, BPM, bars and meter.
        assertEquals("MSPCLIP1|120|1|4|4\n0|NoteOn|60|100\n250|NoteOn|64|90\n500|NoteOff|60|0\n1000|NoteOff|64|0", text)
        assertEquals(clip.guarded(), PerformanceClip.deserialize(text))
        // The older TGCLIP2 tag reads to the same clip.
        assertEquals(clip.guarded(), PerformanceClip.deserialize(text.replace("MSPCLIP1", "TGCLIP2")))
        // A clip holding only a note-off reads as null.
        assertNull(PerformanceClip.deserialize("MSPCLIP1|120|1|4|4\n500|NoteOff|60|0"))
    }

    @Test
    fun quantizeSnapsToSixteenthsAndRepairsCollapsedNotes() {
        // At 120 BPM a sixteenth is 125 ms: 190 and 260 both snap to 250, and the note-off moves
        // half a step (62 ms) after the note-on.
        val snapped = clip(ClipEvent(190, NoteOn, 60, 100), ClipEvent(260, NoteOff, 60, 0)).quantized(QuantizeGrid.Sixteenth)
        assertEquals(listOf(ClipEvent(250, NoteOn, 60, 100), ClipEvent(312, NoteOff, 60, 0)), snapped.events)

        val unquantized = clip(ClipEvent(190, NoteOn, 60, 100), ClipEvent(190, NoteOff, 60, 0)).quantized(QuantizeGrid.Off)
        // With quantize off the times stay put, but the zero-length note gets its note-off moved
        // 60 ms later, to 250.
        assertEquals(listOf(ClipEvent(190, NoteOn, 60, 100), ClipEvent(250, NoteOff, 60, 0)), unquantized.events)
    }
}
