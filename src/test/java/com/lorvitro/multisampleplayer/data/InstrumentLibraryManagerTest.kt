/*
 * Runs InstrumentLibraryManager against tree URIs that LocalDocuments serves from a folder in the
 * cache directory. Before each test, a Piano folder is filled with two sine samples copied from
 * the app's assets. The main test imports it to the phone library, backs it up to an SD root,
 * deletes the phone copy and imports it back. After every step it reads the instrument's status
 * against the SD root.
 */
package com.lorvitro.multisampleplayer.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorvitro.multisampleplayer.stubs.LocalDocuments
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstrumentLibraryManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sd = File(context.cacheDir, "sd")
    private val piano = File(sd, "Downloads/Piano")
    private val manager = InstrumentLibraryManager(context)

    @Before
    fun writePianoFolder() {
        // Runs before any treeUri() call so the URIs resolve inside sd.
        LocalDocuments.install(sd)
        piano.mkdirs()
        listOf("C3", "C4").forEach { note ->
            context.assets.open("starter_packs/base/Cartridge_Sine_Synth/Sine_$note.wav").use { input ->
                File(piano, "Piano_$note.wav").outputStream().use(input::copyTo)
            }
        }
    }

    /**
     * The status depends on the SD root given, so each call passes the backup folder.
     */
    private fun statuses(sdRoot: File) =
        manager.snapshot(LocalDocuments.treeUri(sdRoot)).instruments.map { it.name to it.status }

    @Test
    fun importsBacksUpAndRestoresThroughTreeUris() {
        val backup = File(sd, "Backup").apply { mkdirs() }
        manager.importInstrumentFolder(LocalDocuments.treeUri(piano))
        // After the import the instrument exists only on the phone.
        assertEquals(listOf("Piano" to LibraryInstrumentStatus.MissingSdBackup), statuses(backup))

        manager.backupAllToSd(LocalDocuments.treeUri(backup)) { _, _, _ -> }
        // The backup writes the two WAVs under this path inside the chosen root.
        assertEquals(2, File(backup, "Multi-Sample Player/Instruments/Piano").list()!!.size)
        assertEquals(listOf("Piano" to LibraryInstrumentStatus.Ready), statuses(backup))

        // Deleting the phone copy leaves only the SD backup.
        File(context.filesDir, "phone_instrument_library/Instruments/Piano").deleteRecursively()
        assertEquals(listOf("Piano" to LibraryInstrumentStatus.OnSd), statuses(backup))
        manager.importAllFromSd(LocalDocuments.treeUri(backup)) { _, _, _ -> }
        assertEquals(listOf("Piano" to LibraryInstrumentStatus.Ready), statuses(backup))
    }

    @Test
    fun refusesAnSdRootHoldingWavsDirectly() {
        // The Piano folder holds WAV files at its top level, so it is refused as an SD library
        // root.
        assertFalse(manager.validateSdLibraryRoot(LocalDocuments.treeUri(piano)).isValid)
    }
}
