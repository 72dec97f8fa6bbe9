/*
 * Checks ChordGenerator on sixteen white-key pads: which triads it finds and how it lays generated
 * chords out in time. It also checks the refusal when quantize is off.
 */
package com.lorvitro.multisampleplayer.performance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChordGeneratorTest {
    // Sixteen white keys from C4.
    private val pads = listOf(60, 62, 64, 65, 67, 69, 71, 72, 74, 76, 77, 79, 81, 83, 84, 86)
    /**
     * Asks for four chords of four steps with three voices each, using the fixed seed 7.
     */
    private val request = ChordGenerationRequest(chordCount = 4, lengthSteps = 4, voices = 3, seed = 7L)

    @Test
    fun findsTheDiatonicTriadsOfCMajor() {
        val labels = ChordGenerator.discoverAvailableChords(pads, 3).map { it.label }
        assertTrue(labels.containsAll(listOf("C", "Dm", "Em", "F", "G", "Am", "Bdim", "Csus4")))
        // The pads are white keys only, so no label has a sharp and none is augmented.
        assertTrue(labels.none { it.contains("#") || it.endsWith("aug") })
        assertEquals("C", labels.first())
    }

    @Test
    fun generatesEvenlySpacedChordsFromThePads() {
        val result = ChordGenerator.generate(pads, 120, 1, ClipMeter(4, 4), QuantizeGrid.Sixteenth, request, startId = 1L)
        assertTrue(result.isSuccess)
        // At 120 BPM a sixteenth is 125 ms, so four-step blocks start at steps 0, 4, 8 and 12 and
        // each lasts 500 ms. Four chords of 3 voices give 12 notes.
        assertEquals(listOf(0, 4, 8, 12), result.blocks.map { it.startStep })
        assertEquals(12, result.notes.size)
        assertTrue(result.notes.all { it.note in pads && it.durationMs == 500L && it.startMs % 500L == 0L })
    }

    @Test
    fun refusesWithQuantizeOff() {
        val result = ChordGenerator.generate(pads, 120, 1, ClipMeter(4, 4), QuantizeGrid.Off, request, startId = 1L)
        assertEquals("Turn quantize on first.", result.error)
        // The error result still lists the chords the pads allow.
        assertTrue(result.notes.isEmpty() && result.availableChords.isNotEmpty())
    }
}
