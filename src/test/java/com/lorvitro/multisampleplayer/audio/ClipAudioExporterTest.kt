/*
 * Renders a two-note clip through ClipAudioExporter with an instrument scanned from one generated
 * C4 sample. It then decodes the resulting WAV and reads its metadata file. The export is a
 * suspend call, so runBlocking waits for the whole render before the result's counts, names and
 * paths are checked.
 */
package com.lorvitro.multisampleplayer.audio

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorvitro.multisampleplayer.data.InstrumentScanner
import com.lorvitro.multisampleplayer.data.WavDecoder
import com.lorvitro.multisampleplayer.performance.ClipEvent
import com.lorvitro.multisampleplayer.performance.ClipEventType.NoteOff
import com.lorvitro.multisampleplayer.performance.ClipEventType.NoteOn
import com.lorvitro.multisampleplayer.performance.PerformanceClip
import com.lorvitro.multisampleplayer.performance.QuantizeGrid
import com.lorvitro.multisampleplayer.writeWav
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipAudioExporterTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun rendersAClipToAStereoWavInTheAppExportFolder() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A one-second square wave at 44.1 kHz, named so that the scan maps it to note 60.
        val folder = temp.newFolder("Keys").apply { writeWav("Keys_C4.wav", frames = 44_100) }
        val instrument = InstrumentScanner(context).scanLocalFolder(folder)
        // The second note has no sample of its own and is pitched from C4.
        val clip = PerformanceClip(
            120, 1, 4, 4,
            listOf(ClipEvent(0, NoteOn, 60, 100), ClipEvent(1000, NoteOff, 60, 0), ClipEvent(1000, NoteOn, 62, 100), ClipEvent(1500, NoteOff, 62, 0)),
        )

        val result = runBlocking {
            // The take name is "Take 1" and no export folder is given. The file is then expected
            // in a folder named Exports.
            ClipAudioExporter(context).exportClip(instrument, clip, QuantizeGrid.Sixteenth, "Take 1", 1f, 0f, 100f, exportFolderUri = null)
        }

        // Both notes are voiced from the single sample, and none are skipped.
        assertEquals(2, result.usedSamples)
        assertEquals(0, result.skippedNotes)
        // The space in the take name becomes an underscore, and the instrument name comes before
        // it.
        assertTrue(result.wavName.endsWith("_Keys_Take_1.wav"))
        val wav = File(result.displayPath)
        assertEquals("Exports", wav.parentFile!!.name)
        val decoded = WavDecoder.decode(wav.inputStream())
        // One bar at 120 BPM is 2000 ms, so 2 s at 44.1 kHz gives 88200 stereo frames.
        assertEquals(listOf(44_100, 2, 88_200), listOf(decoded.sampleRate, decoded.channelCount, decoded.frameCount))
        // The source square wave peaks at ±8000, so any value above 1000 shows that the notes
        // reached the output.
        assertTrue(decoded.pcm16Interleaved.any { it > 1_000 })
        // The metadata file holds the clip in the serialized form of its guarded copy.
        assertTrue(File(wav.parentFile, result.metadataName).readText().contains(clip.guarded().serialize()))
    }
}
