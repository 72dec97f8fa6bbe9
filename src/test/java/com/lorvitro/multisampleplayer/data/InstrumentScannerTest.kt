/*
 * Scans one folder of generated WAVs and checks how InstrumentScanner maps notes from file names.
 * It also checks how the scanner reports files it could not use.
 */
package com.lorvitro.multisampleplayer.data

import androidx.test.core.app.ApplicationProvider
import com.lorvitro.multisampleplayer.writeWav
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstrumentScannerTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun sortsWavsIntoMappedUnmappedAndUnsupported() {
        val folder = temp.newFolder("Pad")
        folder.writeWav("Pad_C4_V100.wav")
        folder.writeWav("Pad_E4.wav")
        folder.writeWav("Ambience.wav")
        folder.writeWav("Pad_G4.wav", sampleRate = 22_050)
        // This file is not a WAV, so it is left out of the total of four.
        folder.resolve("notes.txt").writeText("not a sample")

        val instrument = InstrumentScanner(ApplicationProvider.getApplicationContext()).scanLocalFolder(folder)

        assertEquals("Pad", instrument.name)
        // E4 has no velocity tag, so it gets 127.
        assertEquals(mapOf(60 to listOf(100), 64 to listOf(127)), instrument.notes.mapValues { (_, l) -> l.map { it.velocity } })
        val validation = instrument.validation
        assertEquals(4, validation.totalWavFiles)
        assertEquals(listOf("Ambience.wav"), validation.unmappedFiles)
        // Pad_G4 names a note, but at 22.05 kHz it is listed as unsupported instead of mapped.
        assertEquals(listOf("Pad_G4.wav (Only 44.1/48 kHz WAV is supported)"), validation.unsupportedFiles)
        // The mapped notes are 60 and 64, so the gaps are 61 to 63. G4 (67) does not widen the
        // range because it was not mapped.
        assertEquals(listOf(61, 62, 63), validation.missingNotes)
    }
}
