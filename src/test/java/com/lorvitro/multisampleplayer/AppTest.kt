/*
 * Robolectric UI tests that drive MainActivity through its visible text and check the results in
 * StandInAudioEngine and on disk. Folders are built under the activity's cache and files
 * directories, then handed to the app by answering its folder picker with a LocalDocuments tree
 * URI. waitForKeys treats the dashboard and library texts disappearing as the sign that a load
 * finished and the keys page is showing.
 */
package com.lorvitro.multisampleplayer

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.lorvitro.multisampleplayer.stubs.LocalDocuments
import com.lorvitro.multisampleplayer.stubs.StandInAudioEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, so LocalDocuments is installed on first use; tests that never touch storage skip it.
     */
    private val storage by lazy { File(rule.activity.cacheDir, "storage").also(LocalDocuments::install) }
    /**
     * Where the app keeps imported instruments on the phone; tests check copies here and seed
     * instruments here.
     */
    private val phoneInstruments by lazy { File(rule.activity.filesDir, "phone_instrument_library/Instruments") }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 10 seconds, then fails the test.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { shows(text, substring) }

    private fun waitForKeys() = rule.waitUntil(10_000) { !shows("Built-in packs") && !shows("Import All From SD") }

    /** Answers the folder picker the last tap opened, as OpenDocumentTree would. */
    private fun pickFolder(folder: File) {
        // Takes the activity-for-result launch that the tap just made and returns a tree URI for
        // folder, so the app receives that folder as the picked one.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(LocalDocuments.treeUri(folder)))
    }

    /**
     * Creates parent/name with one WAV per note name. For example, Piano with C3 and C4 gives
     * Piano_C3.wav and Piano_C4.wav.
     */
    private fun instrumentFolder(parent: File, name: String, vararg notes: String) = File(parent, name).apply {
        mkdirs()
        notes.forEach { writeWav("${name}_$it.wav") }
    }

    @Test
    fun opensOnTheDashboardWithTheEngineStarted() {
        rule.onNodeWithText("Multi-Sample Player").assertExists()
        rule.onNodeWithText("No instrument loaded").assertExists()
        assertTrue(StandInAudioEngine.isStarted())
    }

    @Test
    fun aBasePackLoadsIntoTheEngineAndKeysShows() {
        click("AM Keys Lite")
        waitForKeys()
        assertEquals(3, StandInAudioEngine.loadedSampleCount())
    }

    @Test
    fun deluxePackIsRefusedWhileLocked() {
        click("Cartridge Drums")
        // A Deluxe pack shows a refusal and leaves nothing loaded.
        waitForText("Cartridge Drums is a Deluxe pack", substring = true)
        rule.onNodeWithText("No instrument loaded").assertExists()
    }

    @Test
    fun slidersReachTheEngine() {
        rule.onNodeWithTag("Volume").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // Release is set in milliseconds, unlike volume, which runs from 0 to 1.
        rule.onNodeWithTag("Release").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(600f) }
        rule.waitForIdle()
        assertEquals(0.5f, StandInAudioEngine.masterVolume(), 0.01f)
        assertEquals(600f, StandInAudioEngine.releaseMs(), 1f)
    }

    @Test
    fun aPickedFolderIsImportedToThePhoneAndLoaded() {
        val piano = instrumentFolder(File(storage, "Download"), "Piano", "C3", "C4")
        click("Load New Folder")
        pickFolder(piano)
        waitForKeys()
        assertEquals(2, StandInAudioEngine.loadedSampleCount())
        // Loading copies the picked folder into the phone library, so the copy must exist
        // alongside the two loaded samples.
        assertTrue(File(phoneInstruments, "Piano/Piano_C4.wav").isFile)
        rule.onNodeWithText("Back").performClick()
        waitForText("Library: 1 on phone", substring = true)
    }

    @Test
    fun theLibraryListsPhoneAndSdInstrumentsAndLoadsOne() {
        instrumentFolder(phoneInstruments, "Organ", "C4")
        instrumentFolder(File(storage, "SD/Multi-Sample Player/Instruments"), "Strings", "C4", "C5")
        click("Library")
        click("Choose SD Folder")
        pickFolder(File(storage, "SD"))
        waitForText("SD library: SD")
        waitForText("On SD")
        // Organ exists only on the phone, so the library offers a missing-backup entry for it.
        rule.onNodeWithText("Missing SD Backup").assertExists()
        click("Load Organ")
        waitForKeys()
        assertEquals(1, StandInAudioEngine.loadedSampleCount())
    }

    @Test
    fun importAllAndBackUpAllCopyThroughTheChosenSdRoot() {
        val sdInstruments = File(storage, "SD/Multi-Sample Player/Instruments")
        instrumentFolder(sdInstruments, "Strings", "C4")
        instrumentFolder(phoneInstruments, "Organ", "C4")
        click("Library")
        click("Choose SD Folder")
        pickFolder(File(storage, "SD"))
        waitForText("On SD")
        click("Import All From SD")
        // Import copies only the SD instrument the phone lacks. Backup then counts both
        // instruments, after which nothing is missing from SD.
        waitForText("Imported 1 instrument(s)")
        assertTrue(File(phoneInstruments, "Strings/Strings_C4.wav").isFile)
        click("Back Up All To SD")
        waitForText("Backed up 2 instrument(s)")
        assertTrue(File(sdInstruments, "Organ/Organ_C4.wav").isFile)
        rule.onNodeWithText("Missing SD Backup").assertDoesNotExist()
    }
}
