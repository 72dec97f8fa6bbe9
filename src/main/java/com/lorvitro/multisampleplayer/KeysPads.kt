/*
 * Touch handling for the sixteen-pad keyboard and its sustain pedal. PadPlayer holds the note
 * logic and shared state: which pads are touched or latched, the last hit, the notes parked by the
 * pedal, and a PerformanceRecorder that receives every note on and off. PadGrid turns pointer
 * positions into pad notes and calls press, lift and slideTo for each finger; PedalButton feeds
 * pedal and allOff through pedalButtonGesture. The screen must keep the notes, velocity and
 * callbacks on PadPlayer current. The grid reads player.notes for hit tests and its notes
 * parameter for drawing.
 */
package com.lorvitro.multisampleplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvitro.multisampleplayer.data.midiToNoteName
import com.lorvitro.multisampleplayer.performance.PerformanceRecorder

/**
 * Turns pad touches into notes by the sustain and slide modes. It is remembered once, so the pointer
 * handlers never hold a stale copy; the screen refreshes notes, velocity and callbacks.
 */
class PadPlayer {
    /**
     * Row-major from the bottom-left: index row * 4 + col with row 0 at the bottom, so index 0 is
     * bottom-left and index 15 is top-right.
     */
    var notes = emptyList<Int>()
    var velocity = 84
    var onNoteOn: (Int, Int) -> Unit = { _, _ -> }
    var onNoteOff: (Int) -> Unit = {}
    var onPanic: () -> Unit = {}
    /**
     * Snapshot state, like the two state lists below, so the grid and menus redraw when these
     * change; the pedal fields are never drawn and stay plain.
     */
    var sustain by mutableStateOf(SustainMode.Gate)
    var slide by mutableStateOf(SlideMode.Retrig)
    var lastHit by mutableStateOf<PadHit?>(null)
    val recorder = PerformanceRecorder()
    val touched = mutableStateListOf<Int>()
    val latched = mutableStateListOf<Int>()
    private var pedalDown = false
    private val pedalHeld = mutableSetOf<Int>()

    fun press(note: Int) {
        // Added before the mode checks, so the pad lights on every tap, including a tap that ends
        // a latch.
        touched += note
        // A latched note is released by its next tap instead of sounding again.
        if (sustain == SustainMode.Latch && latched.remove(note)) return end(note)
        // Otherwise, in Latch, the note is remembered before it sounds, so the next tap on it
        // takes the release branch above.
        if (sustain == SustainMode.Latch) latched += note
        val hit = PadHit(note, velocity)
        lastHit = hit
        // The engine and the recorder get the same note and velocity, keeping the take in step
        // with what was heard.
        onNoteOn(hit.note, hit.velocity)
        recorder.recordNoteOn(hit.note, hit.velocity)
    }

    fun lift(note: Int) {
        touched.remove(note)
        // Only Gate ends a note on lift; any other sustain mode leaves it sounding and just
        // unlights the pad.
        if (sustain != SustainMode.Gate) return
        // While the pedal is down, the note is parked in pedalHeld until the pedal comes up.
        if (pedalDown) pedalHeld += note else end(note)
    }

    // The notes one finger holds when it reaches another pad.
    fun slideTo(note: Int, held: MutableList<Int>) {
        // Legato sounds the new pad before letting the old go; Strum keeps every crossed pad.
        if (slide == SlideMode.Legato) press(note)
        // Tracing a finger moving from C to D: Retrig lifts C, presses D and leaves held as [D];
        // Legato presses D, then lifts C, leaving [D]; Strum presses D and leaves [C, D].
        if (slide != SlideMode.Strum) held.onEach(::lift).clear()
        if (slide != SlideMode.Legato) press(note)
        held += note
    }

    fun pedal(down: Boolean) {
        pedalDown = down
        // Releasing the pedal ends every parked note and empties the set; pressing it only starts
        // parking.
        if (!down) pedalHeld.onEach(::end).clear()
    }

    /**
     * The recorder logs all-notes-off first; latched and parked notes are forgotten before
     * onPanic, while touched is kept, so pads under fingers stay lit.
     */
    fun allOff() {
        recorder.recordAllNotesOff()
        latched.clear()
        pedalHeld.clear()
        onPanic()
    }

    /**
     * Every note-off goes to the engine and the recorder together.
     */
    private fun end(note: Int) {
        onNoteOff(note)
        recorder.recordNoteOff(note)
    }
}

/**
 * Four rows of four, lowest pad bottom-left. One handler covers the grid, so a finger can slide
 * from pad to pad.
 */
@Composable
fun PadGrid(player: PadPlayer, notes: List<Int>, modifier: Modifier) {
    Column(
        modifier.pointerInput(player) {
            fun noteAt(at: Offset): Int? {
                // Splits the area into a 4 by 4 grid and flips y so that row 0 is at the bottom.
                // On a 400 by 400 area, a touch at (150, 350) gives col 1 and row 3 - 3 = 0, so
                // index 1. It reads player.notes because pointerInput is keyed on the player and
                // does not restart when the notes change.
                val col = (at.x * 4 / size.width).toInt()
                val row = 3 - (at.y * 4 / size.height).toInt()
                return if (col in 0..3 && row in 0..3) player.notes.getOrNull(row * 4 + col) else null
            }
            awaitEachGesture {
                // Notes are tracked per pointer id and reset for each gesture; a gesture lasts
                // until no pointer is pressed.
                val held = mutableMapOf<PointerId, MutableList<Int>>()
                do {
                    val event = awaitPointerEvent()
                    event.changes.forEach { change ->
                        val fingerNotes = held.getOrPut(change.id) { mutableListOf() }
                        val note = noteAt(change.position)
                        // A lifted finger releases every note it was holding.
                        if (!change.pressed) fingerNotes.onEach(player::lift).clear()
                        else if (note != null && note != fingerNotes.lastOrNull()) player.slideTo(note, fingerNotes)
                        // Consumed so that no other handler acts on the same touch.
                        change.consume()
                    }
                } while (event.changes.any { it.pressed })
            }
        },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Drawn from row 3 down to row 0, matching the flipped row in noteAt so the lowest notes
        // sit at the bottom.
        for (row in 3 downTo 0) {
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (col in 0..3) {
                    val note = notes.getOrNull(row * 4 + col)
                    // A pad is lit while touched or latched; separately, its border turns Cyan
                    // when it holds the last hit's note.
                    val lit = note != null && (note in player.touched || note in player.latched)
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .background(if (lit) Amber else MaterialTheme.colorScheme.surfaceVariant, PadShape)
                            .border(1.dp, if (note == player.lastHit?.note) Cyan else Charcoal, PadShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (note != null) Text(midiToNoteName(note), color = if (lit) Charcoal else TextMuted, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * Held, it sustains gated notes; released, they end; a double tap ends every note.
 */
@Composable
fun PedalButton(player: PadPlayer) {
    val pressing = remember { mutableStateOf(false) }
    val lastTap = remember { mutableStateOf(0L) }
    Box(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(if (pressing.value) Cyan else MaterialTheme.colorScheme.surfaceVariant, PadShape)
            .pointerInput(player) {
                awaitEachGesture {
                    // lastTap is kept in remember, so it survives from one gesture to the next,
                    // and pressing drives the button's colour.
                    pedalButtonGesture({ player.pedal(true) }, { player.pedal(false) }, player::allOff, pressing, lastTap)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text("Pedal", color = if (pressing.value) Charcoal else TextMuted, fontWeight = FontWeight.Bold)
    }
}

/**
 * Shared by the pads and the pedal, so both have the same corners.
 */
private val PadShape = RoundedCornerShape(8.dp)
