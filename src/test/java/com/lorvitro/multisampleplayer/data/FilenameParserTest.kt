/*
 * Pins how sample file names become a MIDI note, a note name, a velocity and a flag for whether
 * the velocity was defaulted.
 */
package com.lorvitro.multisampleplayer.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FilenameParserTest {
    @Test
    fun c4IsMidi60WithDefaultedVelocity() {
        // A name with no velocity tag gets 127, with the defaulted flag set.
        assertEquals(ParsedSampleName(60, "C4", 127, true), FilenameParser.parse("Piano_C4.wav"))
    }

    @Test
    fun standaloneVTagSetsVelocityAndPicksTheNearestNote() {
        assertEquals(ParsedSampleName(60, "C4", 100, false), FilenameParser.parse("Piano_C4_V100.wav"))
        // Without the tag the last note (E5) would win.
        assertEquals(48, FilenameParser.parse("Pad_C3_V90_E5.wav")?.midiNote)
        // Neither AV100 nor V1000 counts as a velocity tag, so both fall back to the default.
        assertTrue(FilenameParser.parse("Piano_C4_AV100.wav")!!.velocityWasDefaulted)
        assertTrue(FilenameParser.parse("Piano_C4_V1000.wav")!!.velocityWasDefaulted)
    }

    @Test
    fun rejectsOutOfRangeVelocityAndNamesWithoutANote() {
        // V0 rejects the whole name instead of falling back, unlike V1000 above.
        assertNull(FilenameParser.parse("Piano_C4_V0.wav"))
        assertNull(FilenameParser.parse("Ambience.wav"))
    }
}
