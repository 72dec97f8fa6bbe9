/*
 * Drives the sequencer screen under Robolectric with a clip of two seeded notes and checks touch
 * edits, undo, chord generation, playback and WAV export. show() must run before any gesture. It
 * sets the screen's content with callbacks that record saved clips and note numbers into the
 * fields below. at() turns a time and a lane into a point on the grid node for each gesture. Most
 * tests read the result back through savedNotes(), which presses Save and unpacks the last clip
 * the screen handed over.
 */
package com.lorvitro.multisampleplayer

import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.moveBy
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.data.InstrumentScanner
import com.lorvitro.multisampleplayer.performance.ClipMeter
import com.lorvitro.multisampleplayer.performance.EditableClipNote
import com.lorvitro.multisampleplayer.performance.PerformanceClip
import com.lorvitro.multisampleplayer.performance.QuantizeGrid
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SequencerScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Filled by onSaveLooperClip. savedNotes() reads only the last entry, so it presses Save
     * first.
     */
    private val saved = mutableListOf<PerformanceClip>()
    /**
     * Copy-on-write lists let waitUntil's predicate read these while the note callbacks add to
     * them.
     */
    private val noteOns = CopyOnWriteArrayList<Int>()
    private val noteOffs = CopyOnWriteArrayList<Int>()
    /**
     * The chord test expects every generated note to be one of these pads.
     */
    private val pads = listOf(60, 64, 67, 69)
    /**
     * Each triple is note, start and length in ms: 60 for the first 500 ms, and 64 from 1000 to
     * 1500 ms.
     */
    private val seedNotes = listOf(Triple(60, 0L, 500L), Triple(64, 1000L, 500L))

    // 120 BPM, one bar of 4/4: 2000 ms. Lanes from the top: 69, 67, 64, 60.
    private fun show(instrument: Instrument? = null) {
        // Ids start at 1 in list order, and every note has velocity 100.
        val notes = seedNotes.mapIndexed { i, (note, start, length) -> EditableClipNote(i + 1L, note, start, length, 100) }
        rule.activity.setContent {
            MultiSamplePlayerTheme {
                SequencerScreen(
                    seedClip = PerformanceClip.fromEditableNotes(120, 1, 4, 4, notes),
                    bpm = 120, bars = 1, meter = ClipMeter(4, 4), quantizeGrid = QuantizeGrid.Sixteenth,
                    loopEnabled = false, lastLooperInstrumentName = "Test", lastLooperInstrument = instrument,
                    volume = 0.8f, attack = 5f, release = 200f, padNotes = pads, exportFolderUri = null,
                    onChooseExportFolder = {}, onBack = {}, onSaveLooperClip = { saved += it }, onClearLooperClip = {},
                    onNoteOn = { note, _ -> noteOns += note }, onNoteOff = { noteOffs += it }, onPanic = {},
                )
            }
        }
        // Waits for the first composition so the grid node exists before a test looks it up.
        rule.waitForIdle()
    }

    private fun grid() = rule.onNodeWithTag(SEQUENCER_GRID_TAG)

    /**
     * Time spreads over the full 2000 ms width, and a lane maps to the vertical middle of its
     * quarter of the height. So at(250, 3) is an eighth of the width across and seven eighths
     * down, inside the 60 note.
     */
    private fun TouchInjectionScope.at(timeMs: Long, lane: Int) = Offset(width * timeMs / 2000f, height * (lane + 0.5f) / 4f)

    private fun savedNotes(): List<Triple<Int, Long, Long>> {
        // The triples drop ids and velocity, so they compare directly with seedNotes.
        rule.onNodeWithText("Save").performClick()
        return saved.last().editableNotes().map { Triple(it.note, it.startMs, it.durationMs) }
    }

    @Test
    fun tapSelectsTheNoteAndAnEmptyTapClears() {
        show()
        // 250 ms in lane 3 falls inside the 60 note (0–500 ms). 1800 ms in the top lane holds no
        // note.
        grid().performTouchInput { click(at(250, 3)) }
        rule.onNodeWithText("2 notes · 1 selected").assertExists()
        grid().performTouchInput { click(at(1800, 0)) }
        rule.onNodeWithText("2 notes · 0 selected").assertExists()
    }

    @Test
    fun dragMovesTheNoteInTimeAndLane() {
        show()
        // Dragging from 250 to 750 ms and one lane up shifts the 60 note by 500 ms onto 64. Its
        // 500 ms length stays the same.
        grid().performTouchInput { down(at(250, 3)); moveTo(at(750, 2)); up() }
        assertEquals(listOf(Triple(64, 500L, 500L), Triple(64, 1000L, 500L)), savedNotes())
    }

    @Test
    fun dragFromTheRightEdgeResizes() {
        show()
        // Starting 3 px left of the 64 note's end at 1500 ms grabs its right edge. Moving by an
        // eighth of the width adds 250 ms, so the length goes from 500 to 750.
        grid().performTouchInput { down(at(1500, 2) - Offset(3f, 0f)); moveBy(Offset(width / 8f, 0f)); up() }
        assertEquals(listOf(Triple(60, 0L, 500L), Triple(64, 1000L, 750L)), savedNotes())
    }

    @Test
    fun dragOnEmptyGridSelectsTheNotesInItsRectangle() {
        show()
        // The rectangle spans 1200–1900 ms over the top three lanes. It overlaps only the 64 note
        // (1000–1500 ms), because the 60 note sits in the bottom lane.
        grid().performTouchInput { down(at(1900, 0)); moveTo(at(1200, 2)); up() }
        rule.onNodeWithText("2 notes · 1 selected").assertExists()
    }

    @Test
    fun longPressAddsAStepOnEmptyGridAndDeletesANote() {
        show()
        // The first long press, at 1060 ms in the empty top lane, adds a 69 note at 1000 ms
        // lasting one sixteenth (125 ms at 120 BPM). The second long press lands on the 60 note
        // and removes it.
        grid().performTouchInput { longClick(at(1060, 0)) }
        grid().performTouchInput { longClick(at(250, 3)) }
        assertEquals(listOf(Triple(69, 1000L, 125L), Triple(64, 1000L, 500L)), savedNotes())
    }

    @Test
    fun undoRestoresTheNotesAndNamesTheAction() {
        show()
        grid().performTouchInput { down(at(250, 3)); moveTo(at(750, 2)); up() }
        // The undo names the move in the status and returns both notes to their seeded times and
        // lanes.
        rule.onNodeWithText("Undo").performClick()
        rule.onNodeWithText("Undid Move").assertExists()
        assertEquals(seedNotes, savedNotes())
    }

    @Test
    fun tryThenApplyAddsChordNotesFromThePads() {
        show()
        rule.onNodeWithText("Chords").performClick()
        // The chord panel is previewed with TRY and committed with Apply. The assertions check
        // only the note count and the pitches.
        rule.onNodeWithText("TRY").performClick()
        rule.onNodeWithText("Apply").performClick()
        val notes = savedNotes()
        assertTrue(notes.size > seedNotes.size)
        assertTrue(notes.all { it.first in pads })
    }

    @Test
    fun playSendsNoteEvents() {
        show()
        rule.onNodeWithText("Play").performClick()
        // With looping off, one bar lasts 2000 ms, so both note-offs (500 and 1500 ms) fall well
        // inside the 5 s limit. The note-ons are checked once the note-offs have arrived.
        rule.waitUntil(timeoutMillis = 5_000) { noteOffs.containsAll(listOf(60, 64)) }
        assertTrue(noteOns.containsAll(listOf(60, 64)))
    }

    @Test
    fun saveHandsTheGridNotesToTheLooper() {
        show()
        assertEquals(seedNotes, savedNotes())
    }

    @Test
    fun exportWritesAWav() {
        val folder = File(rule.activity.cacheDir, "Test").apply { mkdirs() }
        // 4410 frames at 44.1 kHz is a tenth of a second of mono 16-bit audio, which gives a byte
        // rate of 88200 and a block align of 2.
        val frames = 4410
        val wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(44100).putInt(88200).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(frames * 2)
        // A sine at 0.06 radians per sample with a peak of 12000 follows the 44-byte header.
        repeat(frames) { wav.putShort((sin(it * 0.06) * 12000).toInt().toShort()) }
        // The file name follows the instrument_note pattern, so the scan maps the sample to C4.
        File(folder, "Test_C4.wav").writeBytes(wav.array())
        show(InstrumentScanner(rule.activity).scanLocalFolder(folder))
        rule.onNodeWithText("Export WAV").performClick()
        // onAllNodesWithText gives an empty list while the status is absent, where onNodeWithText
        // would fail, so the wait polls with it.
        rule.waitUntil(timeoutMillis = 10_000) {
            rule.onAllNodesWithText("Exported ", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        val status = rule.onNodeWithText("Exported ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        // The status text after "Exported " is the file path. A length above the 44-byte header
        // means audio frames were written.
        assertTrue(File(status.removePrefix("Exported ")).length() > 44)
    }
}
