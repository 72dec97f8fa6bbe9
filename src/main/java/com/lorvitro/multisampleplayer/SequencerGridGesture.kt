package com.lorvitro.multisampleplayer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.dp
import com.lorvitro.multisampleplayer.performance.EditableClipNote
import com.lorvitro.multisampleplayer.performance.MIN_EDITABLE_NOTE_MS
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

suspend fun AwaitPointerEventScope.sequencerGridGesture(
    minLaneSpan: Float,
    currentLayout: State<SequencerLayout>,
    currentNotes: State<List<EditableClipNote>>,
    currentOnViewportChange: State<(Long, Long, Float, Float) -> Unit>,
    currentOnNoteLongPress: State<(EditableClipNote) -> Unit>,
    currentOnEmptyLongPress: State<(Int, Long) -> Unit>,
    currentOnSelect: State<(EditableClipNote?) -> Unit>,
    currentSelectedIds: State<Set<Long>>,
    currentOnDragSelection: State<(Set<Long>) -> Unit>,
    lengthMs: Long,
    currentOnPreviewNotes: State<(List<EditableClipNote>) -> Unit>,
    currentOnCommitNotes: State<(List<EditableClipNote>, String) -> Unit>,
    minViewLengthMs: Long,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Layout and notes are frozen for the whole gesture, so deltas are measured against one view.
    val layout = currentLayout.value
    val notes = currentNotes.value
    val hit = sequencerHitAt(layout, notes, down.position, 12.dp.toPx())
    val transformCentroid = Ref.ObjectRef<Offset?>()
    val transformSpan = Ref.FloatRef()
    val currentPosition = Ref.ObjectRef<Offset>().apply { element = down.position }
    // Still undecided when the timeout runs out: the press is a long press.
    val decision = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        sequencerGestureDecision(transformCentroid, transformSpan, down.position, currentPosition, down)
    }
    when {
        decision == null && hit != null -> currentOnNoteLongPress.value(hit.note)
        decision == null -> currentOnEmptyLongPress.value(layout.yToNote(down.position.y), layout.xToTime(down.position.x))
        decision == "tap" -> currentOnSelect.value(hit?.note)
        decision == "transform" -> {
            var startMs = layout.viewStartMs.toDouble()
            var visibleMs = layout.viewLengthMs.toDouble()
            var laneStart = layout.laneStart
            var laneSpan = layout.laneSpan
            var centroid = transformCentroid.element ?: down.position
            var span = transformSpan.element
            while (true) {
                val pressed = awaitPointerEvent().changes.filter { it.pressed }
                if (pressed.size < 2) break
                pressed.forEach { it.consume() }
                val nextCentroid = sequencerPointerCentroid(pressed) ?: break
                val nextSpan = sequencerPointerSpan(pressed, nextCentroid)
                val zoom = if (span > 0f && nextSpan > 0f) span / nextSpan else 1f
                val nextVisibleMs = (visibleMs * zoom).coerceIn(minViewLengthMs.toDouble(), lengthMs.toDouble())
                val nextLaneSpan = (laneSpan * zoom).coerceIn(minLaneSpan, layout.rowCount.toFloat())
                // The time and lane that were under the old centre move to the new centre, so the
                // view pans and zooms around the fingers.
                val oldX = (centroid.x - layout.gridLeft) / layout.gridWidth
                val newX = (nextCentroid.x - layout.gridLeft) / layout.gridWidth
                startMs = (startMs + oldX * visibleMs - newX * nextVisibleMs).coerceIn(0.0, lengthMs - nextVisibleMs)
                val oldY = (centroid.y - layout.gridTop) / layout.gridHeight
                val newY = (nextCentroid.y - layout.gridTop) / layout.gridHeight
                laneStart = (laneStart + oldY * laneSpan - newY * nextLaneSpan).coerceIn(0f, layout.rowCount - nextLaneSpan)
                visibleMs = nextVisibleMs
                laneSpan = nextLaneSpan
                centroid = nextCentroid
                span = nextSpan
                currentOnViewportChange.value(startMs.roundToLong(), visibleMs.roundToLong(), laneStart, laneSpan)
            }
        }
        hit != null -> {
            // The note under the finger always moves, together with whatever is selected.
            val ids = currentSelectedIds.value + hit.note.id
            var edited = notes
            followPointer(down, currentPosition.element) { position ->
                val deltaMs = ((position.x - down.position.x) / layout.gridWidth * layout.viewLengthMs).roundToLong()
                val deltaLanes = ((position.y - down.position.y) / layout.rowHeight).roundToInt()
                edited = notes.map { if (it.id in ids) it.dragged(hit.mode, deltaMs, deltaLanes, layout) else it }
                currentOnPreviewNotes.value(edited)
            }
            currentOnCommitNotes.value(edited, if (hit.mode == SequencerEditMode.Move) "Move" else "Resize")
        }
        else -> followPointer(down, currentPosition.element) { position ->
            val fromMs = layout.xToTime(min(down.position.x, position.x))
            val toMs = layout.xToTime(max(down.position.x, position.x))
            val lanes = layout.yToLane(min(down.position.y, position.y))..layout.yToLane(max(down.position.y, position.y))
            currentOnDragSelection.value(
                notes.filter { note ->
                    layout.noteToLane(note.note)?.let { it in lanes } == true && note.startMs < toMs && note.endMs > fromMs
                }.map { it.id }.toSet()
            )
        }
    }
}

fun sequencerPointerCentroid(changes: List<PointerInputChange>): Offset? {
    if (changes.isEmpty()) return null
    return changes.fold(Offset.Zero) { sum, change -> sum + change.position } / changes.size.toFloat()
}

fun sequencerPointerSpan(changes: List<PointerInputChange>, centroid: Offset): Float =
    changes.map { (it.position - centroid).getDistance() }.average().toFloat()

// Reports the starting position (the decision already consumed the move past the slop), then each
// move until the pointer lifts.
private suspend fun AwaitPointerEventScope.followPointer(down: PointerInputChange, start: Offset, onMove: (Offset) -> Unit) {
    onMove(start)
    while (true) {
        val pointer = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return
        pointer.consume()
        if (!pointer.pressed) return
        onMove(pointer.position)
    }
}

// The topmost (last drawn) note under the position; its outer edges, at most a third of its width
// each, resize it.
private fun sequencerHitAt(layout: SequencerLayout, notes: List<EditableClipNote>, position: Offset, edgePx: Float): SequencerHit? {
    val note = notes.lastOrNull { note ->
        val y = layout.noteToY(note.note)
        y != null && position.y in y..(y + layout.rowHeight) &&
            position.x in layout.timeToX(note.startMs)..layout.timeToX(note.endMs)
    } ?: return null
    val left = layout.timeToX(note.startMs)
    val right = layout.timeToX(note.endMs)
    val edge = edgePx.coerceAtMost((right - left) / 3f)
    val mode = when {
        position.x - left < edge -> SequencerEditMode.ResizeStart
        right - position.x < edge -> SequencerEditMode.ResizeEnd
        else -> SequencerEditMode.Move
    }
    return SequencerHit(note, mode)
}

// Notes stay inside the clip and at least 24 ms long; a move keeps pitches off the pads unchanged.
private fun EditableClipNote.dragged(mode: SequencerEditMode, deltaMs: Long, deltaLanes: Int, layout: SequencerLayout): EditableClipNote =
    when (mode) {
        SequencerEditMode.Move -> copy(
            note = layout.noteToLane(note)?.let { layout.laneNotes[(it + deltaLanes).coerceIn(0, layout.laneNotes.lastIndex)] } ?: note,
            startMs = (startMs + deltaMs).coerceIn(0L, (layout.lengthMs - durationMs).coerceAtLeast(0L)),
        )
        SequencerEditMode.ResizeStart -> {
            val start = (startMs + deltaMs).coerceIn(0L, endMs - MIN_EDITABLE_NOTE_MS)
            copy(startMs = start, durationMs = endMs - start)
        }
        SequencerEditMode.ResizeEnd -> copy(durationMs = (durationMs + deltaMs).coerceIn(MIN_EDITABLE_NOTE_MS, layout.lengthMs - startMs))
    }
