package com.lorvitro.multisampleplayer

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.performance.ClipMeter
import com.lorvitro.multisampleplayer.performance.EditableClipNote
import com.lorvitro.multisampleplayer.performance.PerformanceClip
import com.lorvitro.multisampleplayer.performance.QuantizeGrid
import kotlinx.coroutines.Job

// PLACEHOLDER: the Sequencer screen and its pieces are written under issue 6.
@Composable
fun SequencerScreen(
    seedClip: PerformanceClip?,
    bpm: Int,
    bars: Int,
    meter: ClipMeter,
    quantizeGrid: QuantizeGrid,
    loopEnabled: Boolean,
    lastLooperInstrumentName: String,
    lastLooperInstrument: Instrument?,
    volume: Float,
    attack: Float,
    release: Float,
    padNotes: List<Int>,
    exportFolderUri: Uri?,
    onChooseExportFolder: () -> Unit,
    onBack: () -> Unit,
    onSaveLooperClip: (PerformanceClip) -> Unit,
    onClearLooperClip: () -> Unit,
    onNoteOn: (Int, Int) -> Unit,
    onNoteOff: (Int) -> Unit,
    onPanic: () -> Unit,
) {
}

fun stopPreview(onPanic: () -> Unit, previewJob: MutableState<Job?>, isPreviewPlaying: MutableState<Boolean>, playheadMs: MutableState<Long>) {
}

fun sequencerPointerCentroid(changes: List<PointerInputChange>): Offset? = null

fun sequencerPointerSpan(changes: List<PointerInputChange>, centroid: Offset): Float = 0f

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
}

@Composable
fun ChordStepper(label: String, value: Int, minValue: Int, maxValue: Int, onValueChange: (Int) -> Unit, modifier: Modifier = Modifier) {
}

@Composable
fun ChordPanelButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    cyan: Boolean = false,
) {
}
