/*
 * Robolectric tests of the keys pages after loading the AM Keys Lite pack: pad sound and sustain,
 * play-mode choice, recording, clip playback, saved clips, export and the gate on the sequencer
 * button. A test writes preferences and recreates the activity before opening the keys, so the app
 * starts from that state. Results are read back from StandInAudioEngine, shared preferences and
 * the export folder.
 */
package com.lorvitro.multisampleplayer

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.lorvitro.multisampleplayer.billing.FeatureEntitlementStore
import com.lorvitro.multisampleplayer.billing.PremiumFeature
import com.lorvitro.multisampleplayer.performance.ClipEvent
import com.lorvitro.multisampleplayer.performance.ClipEventType.NoteOff
import com.lorvitro.multisampleplayer.performance.ClipEventType.NoteOn
import com.lorvitro.multisampleplayer.performance.PerformanceClip
import com.lorvitro.multisampleplayer.stubs.StandInAudioEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeysScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // One bar of 4/4 at 220 BPM lasts about 1.1 s; C4 sounds for most of it.
    private val clip = PerformanceClip(220, 1, 4, 4, listOf(ClipEvent(0, NoteOn, 60, 100), ClipEvent(800, NoteOff, 60, 0)))

    /**
     * A getter, so each call uses the activity that is current after a recreate.
     */
    private val prefs get() = rule.activity.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)

    /**
     * commit() writes synchronously, so the recreated activity reads the new values at start.
     */
    private fun restart(edit: SharedPreferences.Editor.() -> Unit = {}) {
        prefs.edit().apply(edit).commit()
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    // Only the Dashboard and the Studio page scroll.
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }

    /**
     * Pedal appearing marks the keys page as shown; the page tab is tapped after that.
     */
    private fun openKeys(page: String = "Play") {
        click("AM Keys Lite")
        waitFor("Pedal")
        click(page)
    }

    private fun pad(name: String, touch: TouchInjectionScope.() -> Unit) = rule.onNodeWithText(name).performTouchInput(touch)

    private fun sounding(note: Int) = note in StandInAudioEngine.soundingNotes()

    @Test
    fun aPadPlaysItsNoteAndItsReleaseFollowsTheSustainMode() {
        openKeys()
        pad("C3") { down(center) }
        // The C3 pad is checked as note 48, which sounds only while held in the default mode.
        assertTrue(sounding(48))
        pad("C3") { up() }
        assertFalse(sounding(48))

        click("Studio")
        click("Hold Gate")
        // In latch mode a tap leaves the note sounding, and the next tap releases it.
        click("Latch: tap to hold")
        click("Play")
        pad("C3") { down(center); up() }
        assertTrue(sounding(48))
        pad("C3") { down(center); up() }
        assertFalse(sounding(48))
    }

    @Test
    fun aPlayModeChoiceReachesTheApp() {
        openKeys("Studio")
        click("Mode Major")
        click("Chromatic: every semitone")
        click("Play")
        // The choice adds sharps such as C#3 to the pads and is stored under KEY_PLAY_MODE.
        rule.onNodeWithText("C#3").assertExists()
        assertEquals("Chromatic", prefs.getString(KEY_PLAY_MODE, null))
    }

    @Test
    fun recordingKeepsThePlayedNotesAsTheCurrentClip() {
        // A count-in of zero bars makes Rec start at once, and one bar at 220 BPM keeps the wait
        // short.
        restart { putInt(KEY_CLIP_BPM, 220).putInt(KEY_CLIP_BARS, 1).putInt("clip_count_in_bars", 0) }
        openKeys()
        click("Rec")
        waitFor("Recording")
        pad("E3") { down(center); up() }
        waitFor("1 bar 4/4  220 BPM  1 hits")
        // E3 is note 52; the saved clip must hold exactly that one note-on.
        val saved = PerformanceClip.deserialize(prefs.getString(KEY_CURRENT_CLIP, null))!!
        assertEquals(listOf(52), saved.events.filter { it.type == NoteOn }.map { it.note })
    }

    @Test
    fun playbackSendsTheClipsNotesToTheEngine() {
        // Loop is off so playback ends by itself, and the note must stop sounding once Play Clip
        // shows again.
        restart { putString(KEY_CURRENT_CLIP, clip.serialize()).putBoolean("clip_loop", false) }
        openKeys()
        click("Play Clip")
        rule.waitUntil(5_000) { sounding(60) }
        waitFor("Play Clip")
        assertFalse(sounding(60))
    }

    @Test
    fun savedClipsPersistAcrossARestart() {
        restart { putString(KEY_CURRENT_CLIP, clip.serialize()) }
        openKeys("Studio")
        // An unsaved current clip can only be saved as new, not saved over.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        click("Save As New")
        click("Save As New")
        click("Clear")
        restart()
        openKeys("Studio")
        // Two saves made Clip 1 and Clip 2; after Clear and a restart, Save stays disabled until a
        // saved clip is picked.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        click("Clip 1")
        restart()
        openKeys("Studio")
        // The pick of Clip 1 survives a restart, which enables Save.
        rule.onNodeWithText("Save").assertIsEnabled()
        click("Delete Clip 1")
        restart()
        openKeys("Studio")
        rule.onNodeWithText("Clip 1").assertDoesNotExist()
        click("Save As New")
        // After Clip 1 is deleted, the next new clip is named Clip 3 rather than Clip 1 again.
        rule.onNodeWithText("Clip 3").assertExists()
    }

    @Test
    fun exportWritesAWavAndItsMetadata() {
        restart { putString(KEY_CURRENT_CLIP, clip.serialize()) }
        openKeys("Studio")
        click("Export WAV")
        waitFor("Exported")
        // Exports go to the Exports folder in the app's external files directory, as a WAV plus a
        // metadata text file.
        val names = File(rule.activity.getExternalFilesDir(null), "Exports").list()!!.toList()
        assertTrue(names.any { it.endsWith("_Clip.wav") } && names.any { it.endsWith("_Clip.mspclip.txt") })
    }

    @Test
    fun theLockedSequencerButtonOpensThePurchasePath() {
        openKeys()
        click("SEQ+")
        // Robolectric's store either never connects or knows no products; both answers come from the purchase call.
        rule.waitUntil(10_000) { listOf("Store not ready", "not configured in this store build").any(::shown) }
        // The tap must leave the keys page in place.
        rule.onNodeWithText("Pedal").assertExists()
    }

    @Test
    fun theUnlockedSequencerButtonOpensTheSequencer() {
        // The entitlement is granted before the restart, so the app reads it at start and the
        // button reads SEQ instead of SEQ+.
        FeatureEntitlementStore(rule.activity).grant(PremiumFeature.BasicSequencer)
        restart()
        openKeys()
        click("SEQ")
        waitFor("Sequencer · ")
        rule.onNodeWithText("Pedal").assertDoesNotExist()
    }
}
