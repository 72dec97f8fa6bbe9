/*
 * Shows a piano-roll editor for one clip, with preview playback, undo, chord drafts, saving to the
 * looper and WAV export. Every edit goes through commit, which pushes the previous notes as an
 * undo snapshot before replacing them. A drag shows its working copy through dragNotes until it
 * commits. The grid canvas takes its gestures from sequencerGridGestures, which reads the latest
 * layout, notes and callbacks through rememberUpdatedState holders, and it draws with
 * drawSequencerGrid. Preview runs in a background coroutine that sends scheduler events to
 * onNoteOn and onNoteOff while it polls the playhead; stopPreview ends it and calls onPanic.
 */
package com.lorvitro.multisampleplayer

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvitro.multisampleplayer.audio.ClipAudioExporter
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.performance.CLIP_MAX_NOTE_ONS
import com.lorvitro.multisampleplayer.performance.ChordFlowMode
import com.lorvitro.multisampleplayer.performance.ChordGenerationRequest
import com.lorvitro.multisampleplayer.performance.ChordGenerationResult
import com.lorvitro.multisampleplayer.performance.ChordGenerator
import com.lorvitro.multisampleplayer.performance.ChordVoicingMode
import com.lorvitro.multisampleplayer.performance.ClipEventType
import com.lorvitro.multisampleplayer.performance.ClipMeter
import com.lorvitro.multisampleplayer.performance.ClipSettings
import com.lorvitro.multisampleplayer.performance.EditableClipNote
import com.lorvitro.multisampleplayer.performance.MonotonicPlaybackScheduler
import com.lorvitro.multisampleplayer.performance.PerformanceClip
import com.lorvitro.multisampleplayer.performance.QuantizeGrid
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Test tag on the grid canvas, so UI tests can find it.
 */
const val SEQUENCER_GRID_TAG = "sequencerGrid"

@OptIn(ExperimentalLayoutApi::class)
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
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = ClipSettings(bpm, bars, meter)
    val lengthMs = settings.lengthMs
    // Milliseconds per beat, kept as a Double so beat positions are not rounded before they are
    // multiplied. For example, a 4000 ms clip of 2 bars in 4/4 gives 4000 / (2 × 4) = 500 ms.
    val beatMs = lengthMs.toDouble() / (settings.cleanBars * meter.numerator)
    // Highest pitch on top, as on a piano roll.
    val laneNotes = remember(padNotes) { padNotes.distinct().sortedDescending() }
    // Held at 1 or more so the viewport and lane maths never work with zero lanes when no pads are
    // given.
    val laneCount = laneNotes.size.coerceAtLeast(1).toFloat()
    // Step count of the chosen grid, used here only to bound chord length and chord count.
    val totalSteps = ChordGenerator.totalSequencerSteps(settings.cleanBars, meter, quantizeGrid)
    // With quantize off a long-pressed note is still a sixteenth long.
    val stepMs = lengthMs / ChordGenerator.totalSequencerSteps(
        settings.cleanBars, meter, quantizeGrid.takeIf { it != QuantizeGrid.Off } ?: QuantizeGrid.Sixteenth,
    )
    // Notes are reloaded from seedClip whenever a different seed arrives, which drops unsaved
    // edits; a null seed gives an empty list.
    var notes by remember(seedClip) { mutableStateOf(seedClip?.editableNotes().orEmpty()) }
    // Working copy shown while a drag is in progress; null means the committed notes are shown.
    var dragNotes by remember { mutableStateOf<List<EditableClipNote>?>(null) }
    var selectedIds by remember { mutableStateOf(emptySet<Long>()) }
    // Visible time range and lane range, reset to the whole clip and every lane when the clip
    // length or the lane count changes.
    var viewport by remember(lengthMs, laneCount) { mutableStateOf(SequencerViewport(0L, lengthMs, 0f, laneCount)) }
    // Grid size in pixels, zero until the canvas is first measured.
    var gridSize by remember { mutableStateOf(IntSize.Zero) }
    // Undo snapshots, newest last. The list is not keyed, so it outlives a change of seedClip.
    val undoStack = remember { mutableStateListOf<ClipUndoState>() }
    var status by remember { mutableStateOf("Long-press to add or delete a note") }
    var showChords by remember { mutableStateOf(false) }
    var chordCount by remember { mutableIntStateOf(4) }
    // Default chord length is four quarters in grid steps, for example 16 steps at 4 steps per
    // quarter.
    var chordLength by remember { mutableIntStateOf(quantizeGrid.stepsPerQuarter * 4) }
    var voices by remember { mutableIntStateOf(3) }
    var voicingMode by remember { mutableStateOf(ChordVoicingMode.Any) }
    var flowMode by remember { mutableStateOf(ChordFlowMode.Smooth) }
    // A successful chord generation waiting for Apply, drawn translucent over the notes.
    var draft by remember { mutableStateOf<ChordGenerationResult?>(null) }
    val scheduler = remember { MonotonicPlaybackScheduler("MSP-SequencerPreview") }
    // previewJob, isPreviewPlaying and playheadMs are plain State holders so stopPreview can reset
    // them from outside this function.
    val previewJob = remember { mutableStateOf<Job?>(null) }
    val isPreviewPlaying = remember { mutableStateOf(false) }
    val playheadMs = remember { mutableStateOf(0L) }
    DisposableEffect(scheduler) { PreviewStopEffect(scheduler, onPanic, previewJob, isPreviewPlaying, playheadMs) }
    // The scheduler gets a lambda over this value, so it sees the latest loop flag rather than the
    // value at Play time.
    val currentLoop by rememberUpdatedState(loopEnabled)
    val exporter = remember { ClipAudioExporter(context) }
    // Recomputed only when the export folder changes.
    val exportLabel = remember(exportFolderUri) { exporter.destinationLabel(exportFolderUri) }

    // Callers treat a null result as "no notes".
    fun clipOf(source: List<EditableClipNote>) =
        PerformanceClip.fromEditableNotes(bpm, bars, meter.numerator, meter.denominator, source)
    // One above the highest id in use, and 1 for an empty clip, so a new note never collides with
    // an existing id.
    fun nextId() = (notes.maxOfOrNull { it.id } ?: 0L) + 1L
    // The current notes are saved as a clip snapshot under label before they are replaced. Any
    // drag preview is dropped so the committed list shows. Undo turns a null snapshot clip back
    // into an empty list.
    fun commit(next: List<EditableClipNote>, label: String) {
        undoStack += ClipUndoState(clipOf(notes), label)
        notes = next
        dragNotes = null
    }
    // Refuses to start with no notes. Otherwise it marks playing first so the button reads Stop,
    // then runs the scheduler on Dispatchers.Default while a child coroutine copies its position
    // into playheadMs about every 16 ms.
    fun play() {
        val clip = clipOf(notes) ?: run { status = "No notes to play"; return }
        isPreviewPlaying.value = true
        previewJob.value = scope.launch(Dispatchers.Default) {
            val playhead = launch {
                while (true) {
                    playheadMs.value = scheduler.currentPositionMs() ?: 0L
                    delay(16)
                }
            }
            scheduler.play(clip.playbackEvents(quantizeGrid), clip.lengthMs, { currentLoop }, { event ->
                if (event.type == ClipEventType.NoteOn) onNoteOn(event.note, event.velocity) else onNoteOff(event.note)
            })
            // Reached only when scheduler.play returns on its own. If stopPreview cancels the job,
            // the child is cancelled with its parent and stopPreview resets the flags.
            playhead.cancel()
            isPreviewPlaying.value = false
        }
    }
    // Needs a loaded instrument and at least one note. The status line shows progress, then the
    // exported path or the failure message caught by runCatching.
    fun export() {
        val instrument = lastLooperInstrument ?: run { status = "Load an instrument to export"; return }
        val clip = clipOf(notes) ?: run { status = "No notes to export"; return }
        status = "Exporting..."
        scope.launch {
            status = runCatching {
                exporter.exportClip(instrument, clip, quantizeGrid, "Sequencer", volume, attack, release, exportFolderUri)
            }.fold({ "Exported ${it.displayPath}" }, { "Export failed: ${it.message}" })
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = "Sequencer · $lastLooperInstrumentName",
            color = Amber,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = "$bpm BPM · $bars bars ${meter.label} · Quantize ${quantizeGrid.label} · Loop ${if (loopEnabled) "on" else "off"} · " +
                "Vol ${(volume * 100).roundToInt()}% · Attack ${attack.roundToInt()} ms · Release ${release.roundToInt()} ms · Export: $exportLabel",
            color = TextMuted,
            fontSize = 11.sp,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SequencerButton("Back", onClick = onBack)
            // One button both starts and stops preview, depending on isPreviewPlaying.
            SequencerButton(if (isPreviewPlaying.value) "Stop" else "Play") {
                if (isPreviewPlaying.value) stopPreview(onPanic, previewJob, isPreviewPlaying, playheadMs) else play()
            }
            // Pops the newest snapshot, restores its notes and clears the selection, because the
            // selected ids may no longer exist.
            SequencerButton("Undo", enabled = undoStack.isNotEmpty()) {
                val last = undoStack.removeAt(undoStack.lastIndex)
                notes = last.clip?.editableNotes().orEmpty()
                selectedIds = emptySet()
                status = "Undid ${last.actionLabel}"
            }
            // Toggling the panel either way discards any pending draft.
            SequencerButton("Chords") {
                showChords = !showChords
                draft = null
            }
            // Hands the clip to the looper; with no notes, nothing is saved.
            SequencerButton("Save") {
                status = clipOf(notes)?.let { onSaveLooperClip(it); "Saved to looper" } ?: "No notes to save"
            }
            // Clear can be undone here, but the looper clip is cleared through onClearLooperClip
            // at the same moment.
            SequencerButton("Clear") {
                commit(emptyList(), "Clear")
                onClearLooperClip()
                status = "Looper clip cleared"
            }
            SequencerButton("Export WAV", onClick = ::export)
            SequencerButton("Export Folder", onClick = onChooseExportFolder)
            // Stops preview the same way Stop does, since stopPreview ends with onPanic.
            SequencerButton("Panic") { stopPreview(onPanic, previewJob, isPreviewPlaying, playheadMs) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(status, Modifier.weight(1f), color = Cyan, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${notes.size} notes · ${selectedIds.size} selected", color = TextMuted, fontSize = 12.sp)
        }
        if (showChords) {
            // The chord pool is recomputed only when pads, voice count or voicing mode change.
            val available = remember(padNotes, voices, voicingMode) {
                ChordGenerator.discoverAvailableChords(padNotes, voices, voicingMode)
            }
            // The stored chordLength and chordCount are only clamped for display and generation,
            // so they return when the limits grow again.
            val maxLength = totalSteps.coerceAtLeast(1)
            val length = chordLength.coerceIn(1, maxLength)
            // The generator caps a clip at 512 notes.
            val maxCount = (totalSteps / length).coerceIn(1, CLIP_MAX_NOTE_ONS / voices)
            // With 32 steps and a length of 16, at most 32 / 16 = 2 chords fit; the upper bound
            // also keeps count × voices within CLIP_MAX_NOTE_ONS.
            val count = chordCount.coerceIn(1, maxCount)
            // The call returns the panel content, which the trailing () invokes in place. Try
            // generates from nextId() so draft ids follow the current notes. Only a successful
            // result becomes the draft, and Apply merges it in as one undoable Chords edit.
            ChordGeneratorPanelContent(
                panelShape = RoundedCornerShape(8.dp),
                availableLabels = available.map { it.label },
                quantizeGrid = quantizeGrid,
                poolText = when {
                    // Checked in the same order as canGenerate: quantize off first, then an empty
                    // pool.
                    quantizeGrid == QuantizeGrid.Off -> "Turn quantize on first."
                    available.isEmpty() -> "No $voices-note chords fit these pads."
                    else -> "Pool: " + available.joinToString(" ") { it.label }
                },
                draftActive = draft != null,
                draftText = draft?.let { "Draft: " + it.blocks.joinToString(" ") { block -> block.label } } ?: "No draft",
                chordCount = count,
                maxChordCount = maxCount,
                onChordCountChange = { chordCount = it },
                lengthSteps = length,
                maxLengthSteps = maxLength,
                onLengthStepsChange = { chordLength = it },
                onVoicesChange = { voices = it },
                voices = voices,
                onVoicingModeChange = { voicingMode = it },
                voicingMode = voicingMode,
                onFlowModeChange = { flowMode = it },
                flowMode = flowMode,
                canGenerate = quantizeGrid != QuantizeGrid.Off && available.isNotEmpty(),
                onTry = {
                    val request = ChordGenerationRequest(count, length, voices, voicingMode, flowMode)
                    val result = ChordGenerator.generate(padNotes, bpm, bars, meter, quantizeGrid, request, nextId())
                    draft = result.takeIf { it.isSuccess }
                    status = result.error ?: "Draft ready: Apply keeps it"
                },
                onApply = {
                    draft?.let { commit(ChordGenerator.mergeWithExisting(notes, it.notes, lengthMs), "Chords") }
                    draft = null
                },
                onCancel = { draft = null },
            )()
        }
        // Maps the visible time and lane window onto the measured grid size; before measurement
        // the size is zero.
        val layout = SequencerLayout(
            0f, 0f, gridSize.width.toFloat(), gridSize.height.toFloat(), laneNotes, lengthMs,
            viewport.startMs, viewport.visibleMs, viewport.laneStart, viewport.laneSpan,
        )
        // The pointerInput block below restarts only when its keys change. It reads the layout,
        // notes, selection and callbacks through these holders so it gets current values instead
        // of those captured when it started.
        val currentLayout = rememberUpdatedState(layout)
        val currentNotes = rememberUpdatedState(notes)
        val currentSelectedIds = rememberUpdatedState(selectedIds)
        val onViewportChange = rememberUpdatedState { start: Long, visible: Long, laneStart: Float, laneSpan: Float ->
            viewport = SequencerViewport(start, visible, laneStart, laneSpan)
        }
        // A long-press on a note deletes it as one undoable edit and drops it from the selection.
        val onNoteLongPress = rememberUpdatedState { note: EditableClipNote ->
            commit(notes.filter { it.id != note.id }, "Delete")
            selectedIds = selectedIds - note.id
        }
        // A long-press on empty space adds a note one step long at velocity 100, with its start
        // snapped down to a step. With stepMs 250, a press at 1130 ms starts at 1130 / 250 × 250 =
        // 1000.
        val onEmptyLongPress = rememberUpdatedState { pitch: Int, timeMs: Long ->
            val start = timeMs / stepMs * stepMs
            commit(notes + EditableClipNote(nextId(), pitch, start, stepMs, 100).normalized(lengthMs), "Add")
        }
        // Tapping a note selects only that note; null clears the selection.
        val onSelect = rememberUpdatedState { note: EditableClipNote? -> selectedIds = setOfNotNull(note?.id) }
        val onDragSelection = rememberUpdatedState { ids: Set<Long> -> selectedIds = ids }
        // Drag edits show through dragNotes without touching notes or undo; only onCommitNotes
        // records an edit.
        val onPreviewNotes = rememberUpdatedState { edited: List<EditableClipNote> -> dragNotes = edited }
        val onCommitNotes = rememberUpdatedState { edited: List<EditableClipNote>, label: String -> commit(edited, label) }
        // Zoom limits: the view keeps at least four lanes, or every lane when there are fewer, and
        // at least one beat, clamped between 1 ms and the clip length.
        val minLaneSpan = minOf(4f, laneCount)
        val minViewMs = beatMs.roundToLong().coerceIn(1L, lengthMs)
        // A drag in progress replaces the committed notes on screen.
        val shownNotes = dragNotes ?: notes
        val draftNotes = draft?.notes.orEmpty()
        Canvas(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .testTag(SEQUENCER_GRID_TAG)
                .clipToBounds()
                .background(Color.Black.copy(alpha = 0.35f))
                .onSizeChanged { gridSize = it }
                .pointerInput(lengthMs, minLaneSpan, minViewMs) {
                    sequencerGridGestures(
                        minLaneSpan, currentLayout, currentNotes, onViewportChange, onNoteLongPress, onEmptyLongPress,
                        onSelect, currentSelectedIds, onDragSelection, lengthMs, onPreviewNotes, onCommitNotes, minViewMs,
                    )
                },
        ) {
            // The playhead is read while drawing, so its updates redraw the grid without recomposing.
            val playhead = playheadMs.value.takeIf { isPreviewPlaying.value }
            drawSequencerGrid(layout, shownNotes, draftNotes, selectedIds, beatMs, meter.numerator, playhead)
        }
    }
}

/**
 * Stops preview from any state: a null job is skipped by ?., and the flags and playhead are reset
 * even if no preview ran.
 */
fun stopPreview(onPanic: () -> Unit, previewJob: MutableState<Job?>, isPreviewPlaying: MutableState<Boolean>, playheadMs: MutableState<Long>) {
    previewJob.value?.cancel()
    previewJob.value = null
    isPreviewPlaying.value = false
    playheadMs.value = 0L
    // A cancelled preview leaves its sounding notes hanging.
    onPanic()
}

// Alternate lanes shaded, beat lines with bars stronger, notes (selected in cyan), the chord
// draft as translucent cyan, and the playhead.
private fun DrawScope.drawSequencerGrid(
    layout: SequencerLayout,
    notes: List<EditableClipNote>,
    draftNotes: List<EditableClipNote>,
    selectedIds: Set<Long>,
    beatMs: Double,
    beatsPerBar: Int,
    playheadMs: Long?,
) {
    // Every even lane is shaded, skipping lanes outside the view.
    for (lane in 0 until layout.rowCount) {
        if (lane % 2 == 0 && layout.laneVisible(lane)) {
            drawRect(Color.White.copy(alpha = 0.04f), Offset(0f, layout.laneToY(lane)), Size(size.width, layout.rowHeight))
        }
    }
    // First beat at or after the view start. For example, viewStartMs 1200 with beatMs 500 gives
    // ceil(2.4) = 3, drawn at 1500 ms. Beats continue until they pass viewEndMs.
    var beat = ceil(layout.viewStartMs / beatMs).toInt()
    while (beat * beatMs <= layout.viewEndMs) {
        val x = layout.timeToX((beat * beatMs).roundToLong())
        // Beats that are multiples of beatsPerBar are bar lines and drawn stronger; in 4/4 these
        // are beats 0, 4, 8 and so on.
        drawLine(TextMuted.copy(alpha = if (beat % beatsPerBar == 0) 0.55f else 0.18f), Offset(x, 0f), Offset(x, size.height))
        beat++
    }
    // Notes for which noteToY gives null are skipped. The rect is inset 1 px at top and bottom so
    // neighbouring lanes stay apart.
    fun drawNote(note: EditableClipNote, color: Color) {
        val y = layout.noteToY(note.note) ?: return
        val left = layout.timeToX(note.startMs)
        drawRect(color, Offset(left, y + 1f), Size(layout.timeToX(note.endMs) - left, layout.rowHeight - 2f))
    }
    notes.forEach { drawNote(it, if (it.id in selectedIds) Cyan else Amber) }
    // The draft is drawn after the notes so it sits on top of them, and the playhead is drawn
    // last, over both.
    draftNotes.forEach { drawNote(it, Cyan.copy(alpha = 0.45f)) }
    playheadMs?.let {
        val x = layout.timeToX(it)
        drawLine(Cyan, Offset(x, 0f), Offset(x, size.height), strokeWidth = 2f)
    }
}

/**
 * Compact outlined button used in the toolbar row.
 */
@Composable
private fun SequencerButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.height(34.dp), enabled = enabled, contentPadding = PaddingValues(horizontal = 10.dp)) {
        Text(label, fontSize = 13.sp, maxLines = 1)
    }
}

/**
 * Minus and plus change the value by one and are disabled at the bounds. The value is not clamped
 * here, so the disabled buttons are what keep it in range.
 */
@Composable
fun ChordStepper(label: String, value: Int, minValue: Int, maxValue: Int, onValueChange: (Int) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = TextMuted, fontSize = 11.sp, maxLines = 1)
        ChordPanelButton("-", value > minValue, { onValueChange(value - 1) }, Modifier.width(30.dp))
        Text("$value", color = Amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        ChordPanelButton("+", value < maxValue, { onValueChange(value + 1) }, Modifier.width(30.dp))
    }
}

/**
 * Bordered text button: selected adds a tinted fill in the accent (cyan or amber), and disabled
 * mutes the border and text and ignores clicks.
 */
@Composable
fun ChordPanelButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    cyan: Boolean = false,
) {
    val accent = if (cyan) Cyan else Amber
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier
            .height(30.dp)
            .clip(shape)
            .background(if (selected) accent.copy(alpha = 0.22f) else Color.Transparent)
            .border(1.dp, if (enabled) accent else TextMuted.copy(alpha = 0.4f), shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (enabled) accent else TextMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
