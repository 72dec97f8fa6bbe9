package com.lorvitro.multisampleplayer.audio

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorvitro.multisampleplayer.data.BuiltInSamplePacks
import com.lorvitro.multisampleplayer.data.BundledSamplePackInstaller
import com.lorvitro.multisampleplayer.data.InstrumentScanner
import com.lorvitro.multisampleplayer.stubs.StandInAudioEngine
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioEngineControllerTest {
    @Test
    fun playsANoteOfAScannedBundledPack() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val folder = BundledSamplePackInstaller(context).install(BuiltInSamplePacks.first())
        val instrument = InstrumentScanner(context).scanLocalFolder(folder)
        val controller = AudioEngineController(context.contentResolver).apply { init(); setHumanize(0f) }

        // loadInstrument suspends, so runBlocking waits for it. The progress callback is ignored.
        runBlocking { controller.loadInstrument(instrument) { _, _, _ -> } }
        assertEquals(instrument.samples.size, StandInAudioEngine.loadedSampleCount())
        controller.noteOn(60)
        assertTrue(60 in StandInAudioEngine.soundingNotes())
        // single() also asserts that the pack maps exactly one sample to note 60.
        assertEquals(instrument.notes.getValue(60).single().nativeSampleId, StandInAudioEngine.lastNoteOnSample())
        controller.noteOff(60)
        assertFalse(60 in StandInAudioEngine.soundingNotes())

        // A failed load leaves no instrument whose unloaded samples notes could still name.
        val brokenFolder = BundledSamplePackInstaller(context).install(BuiltInSamplePacks[1])
        val broken = InstrumentScanner(context).scanLocalFolder(brokenFolder)
        // Overwriting the first sample with text makes the second load fail.
        File(broken.samples.first().uri.path!!).writeText("not a wav")
        assertTrue(runCatching { runBlocking { controller.loadInstrument(broken) { _, _, _ -> } } }.isFailure)
        controller.noteOn(60)
        assertEquals(0L, StandInAudioEngine.lastNoteOnSample())
    }
}
