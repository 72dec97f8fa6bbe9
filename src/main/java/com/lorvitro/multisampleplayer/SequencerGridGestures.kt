/*
 * Installs the sequencer grid's pointer handling by running one sequencerGridGesture per gesture
 * inside awaitEachGesture. The State-wrapped arguments stay live: each gesture reads whatever
 * layout, notes, selection and callbacks they hold when it runs. The plain numbers are fixed for
 * this pointer-input scope.
 */
package com.lorvitro.multisampleplayer

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lorvitro.multisampleplayer.performance.EditableClipNote

/**
 * lengthMs, minViewLengthMs and minLaneSpan are captured once, so a change to them takes effect
 * only if the pointer-input block is restarted.
 */
suspend fun PointerInputScope.sequencerGridGestures(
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
    // awaitEachGesture runs the block again after all pointers are up, so gesture state held
    // inside sequencerGridGesture does not carry over between gestures.
    awaitEachGesture {
        // Every argument is forwarded under the same name, so this function adds no logic of its
        // own to the gesture.
        sequencerGridGesture(
            minLaneSpan = minLaneSpan,
            currentLayout = currentLayout,
            currentNotes = currentNotes,
            currentOnViewportChange = currentOnViewportChange,
            currentOnNoteLongPress = currentOnNoteLongPress,
            currentOnEmptyLongPress = currentOnEmptyLongPress,
            currentOnSelect = currentOnSelect,
            currentSelectedIds = currentSelectedIds,
            currentOnDragSelection = currentOnDragSelection,
            lengthMs = lengthMs,
            currentOnPreviewNotes = currentOnPreviewNotes,
            currentOnCommitNotes = currentOnCommitNotes,
            minViewLengthMs = minViewLengthMs,
        )
    }
}
