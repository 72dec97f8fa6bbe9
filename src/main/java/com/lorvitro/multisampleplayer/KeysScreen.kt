/*
 * Builds the performance screen: a Play page with the pad grid, the pedal and the record and
 * playback controls, and a settings page for sound, clip timing, saved clips and WAV export. The
 * screen remembers a PadPlayer, a MonotonicPlaybackScheduler and a ClipAudioExporter, plus the
 * recording, playback and export jobs, whose presence drives the button labels. Settings and clips
 * live with the caller and change only through the callbacks. Recording counts in, drives
 * player.recorder for the clip's bars and hands the result to onSavePerformanceClip. Playback
 * feeds scheduled clip events to onNoteOn and onNoteOff.
 */
package com.lorvitro.multisampleplayer

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvitro.multisampleplayer.audio.ClipAudioExporter
import com.lorvitro.multisampleplayer.billing.BillingUiState
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.data.midiToNoteName
import com.lorvitro.multisampleplayer.performance.CLIP_MAX_BARS
import com.lorvitro.multisampleplayer.performance.CLIP_MAX_BPM
import com.lorvitro.multisampleplayer.performance.CLIP_MIN_BARS
import com.lorvitro.multisampleplayer.performance.CLIP_MIN_BPM
import com.lorvitro.multisampleplayer.performance.ClipEventType
import com.lorvitro.multisampleplayer.performance.ClipMeter
import com.lorvitro.multisampleplayer.performance.ClipMeters
import com.lorvitro.multisampleplayer.performance.ClipSettings
import com.lorvitro.multisampleplayer.performance.MonotonicPlaybackScheduler
import com.lorvitro.multisampleplayer.performance.PerformanceClip
import com.lorvitro.multisampleplayer.performance.QuantizeGrid
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun KeysScreen(
    instrument: Instrument?,
    velocity: Int,
    volume: Float,
    attack: Float,
    release: Float,
    humanize: Float,
    playMode: PlayMode,
    rootOffset: Int,
    performanceClip: PerformanceClip?,
    savedClips: List<SavedPerformanceClip>,
    activeClipId: String?,
    clipBpm: Int,
    clipBars: Int,
    clipMeter: ClipMeter,
    quantizeGrid: QuantizeGrid,
    loopEnabled: Boolean,
    countInBars: Int,
    clickEnabled: Boolean,
    exportFolderUri: Uri?,
    billingState: BillingUiState,
    onHumanizeChanged: (Float) -> Unit,
    onVelocityChanged: (Int) -> Unit,
    onPlayModeChanged: (PlayMode) -> Unit,
    onRootOffsetChanged: (Int) -> Unit,
    onReleaseChanged: (Float) -> Unit,
    onClipBpmChanged: (Int) -> Unit,
    onClipBarsChanged: (Int) -> Unit,
    onClipMeterChanged: (ClipMeter) -> Unit,
    onQuantizeChanged: (QuantizeGrid) -> Unit,
    onLoopChanged: (Boolean) -> Unit,
    onCountInBarsChanged: (Int) -> Unit,
    onClickChanged: (Boolean) -> Unit,
    onChooseExportFolder: () -> Unit,
    onPadNotesApplied: (List<Int>) -> Unit,
    onUpgradeToPremium: () -> Unit,
    onSavePerformanceClip: (PerformanceClip) -> Unit,
    onSaveAsNew: (PerformanceClip) -> Unit,
    onSelectPerformanceClip: (SavedPerformanceClip) -> Unit,
    onClearPerformanceClip: () -> Unit,
    onDeleteSavedPerformanceClip: (String) -> Unit,
    onBack: () -> Unit,
    onPanic: () -> Unit,
    onPlayClickTick: (Boolean) -> Unit,
    onNoteOn: (Int, Int) -> Unit,
    onNoteOff: (Int) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The exporter is rebuilt only when the context changes; the scheduler and the player are
    // created once for the screen's lifetime.
    val exporter = remember(context) { ClipAudioExporter(context) }
    val scheduler = remember { MonotonicPlaybackScheduler() }
    val player = remember { PadPlayer() }
    // Read through rememberUpdatedState so that a running playback's shouldLoop sees Loop toggles
    // made after it started.
    val loop by rememberUpdatedState(loopEnabled)
    var page by remember { mutableStateOf(KeyPage.Play) }
    var recordJob by remember { mutableStateOf<Job?>(null) }
    var recordPhase by remember { mutableStateOf<String?>(null) }
    var playJob by remember { mutableStateOf<Job?>(null) }
    var exportJob by remember { mutableStateOf<Job?>(null) }
    var status by remember { mutableStateOf("") }
    // Kits are played by their mapped notes, everything else by the scale from the root.
    val padNotes = remember(instrument, playMode, rootOffset) {
        // For kits, the first sixteen mapped notes in ascending order fill the pads from the
        // bottom-left; a kit with fewer notes leaves the top pads empty.
        instrument?.takeIf { isPercussiveInstrument(it) }?.notes?.keys?.sorted()?.take(16) ?: playMode.padNotes(rootOffset)
    }
    // Runs after every successful composition, copying the latest velocity and callbacks into the
    // player, whose pointer handlers are not restarted on recomposition.
    SideEffect {
        player.velocity = velocity
        player.onNoteOn = onNoteOn
        player.onNoteOff = onNoteOff
        player.onPanic = onPanic
    }
    // The notes are pushed only when padNotes changes, and then reported to the caller through
    // onPadNotesApplied.
    LaunchedEffect(padNotes) {
        player.notes = padNotes
        onPadNotesApplied(padNotes)
    }
    // Closes the scheduler when the screen leaves the composition.
    DisposableEffect(scheduler) { onDispose { scheduler.close() } }

    val onRecord: () -> Unit = {
        recordJob?.cancel() ?: run {
            recordJob = scope.launch {
                // Timing is captured when the recording starts, so changes made during a take
                // apply only to the next one.
                val settings = ClipSettings(clipBpm, clipBars, clipMeter)
                val beats = clipMeter.numerator
                // One beat's length: if lengthMs were 8000 for 4 bars in 4/4, beatMs would be 8000
                // / 16 = 500 ms.
                val beatMs = settings.lengthMs / (settings.cleanBars * beats)
                // The click marks each beat, accented on the bar's first.
                suspend fun count(bars: Int) = repeat(bars * beats) { beat ->
                    if (clickEnabled) onPlayClickTick(beat % beats == 0)
                    delay(beatMs)
                }
                try {
                    recordPhase = "Count-in"
                    // The count-in plays countInBars bars before the recorder starts; 0 goes
                    // straight to recording.
                    count(countInBars)
                    player.recorder.start(settings)
                    recordPhase = "Recording"
                    // The take lasts exactly cleanBars bars. Stop Rec cancels during a delay, so
                    // finish is skipped and nothing is saved.
                    count(settings.cleanBars)
                    val clip = player.recorder.finish()
                    // A null result from finish saves nothing and shows "Nothing recorded".
                    clip?.let(onSavePerformanceClip)
                    status = if (clip != null) "Clip recorded" else "Nothing recorded"
                } finally {
                    // Runs on every outcome; clearing recordJob and the phase turns the button
                    // back to Rec.
                    player.recorder.cancel()
                    recordPhase = null
                    recordJob = null
                }
            }
        }
    }
    val onPlay: () -> Unit = {
        playJob?.cancel() ?: performanceClip?.let { clip ->
            playJob = scope.launch {
                try {
                    // Events are quantized once, with the grid in effect at start; only looping is
                    // read live.
                    scheduler.play(
                        clip.playbackEvents(quantizeGrid),
                        clip.lengthMs,
                        shouldLoop = { loop },
                        onEvent = { if (it.type == ClipEventType.NoteOn) onNoteOn(it.note, it.velocity) else onNoteOff(it.note) },
                        // A stop mid-clip leaves notes sounding, so it ends them all.
                        onStop = { completed -> if (!completed) onPanic() },
                    )
                } finally {
                    // Cleared in finally, so the button returns to Play Clip whether the clip
                    // ends, loops off or is cancelled.
                    playJob = null
                }
            }
        }
    }
    val onExport: () -> Unit = {
        if (instrument != null && performanceClip != null) {
            status = "Exporting..."
            exportJob = scope.launch {
                // The export is named after the active saved clip, or "Clip" when none is active.
                val name = savedClips.firstOrNull { it.id == activeClipId }?.name ?: "Clip"
                // runCatching turns any exporter failure into an "Export failed: ..." status;
                // success reports the file names, the path and the rendered and skipped note
                // counts.
                status = runCatching {
                    exporter.exportClip(instrument, performanceClip, quantizeGrid, name, volume, attack, release, exportFolderUri)
                }.fold(
                    { "Exported ${it.wavName} and ${it.metadataName} to ${it.displayPath}: ${it.usedSamples} notes rendered, ${it.skippedNotes} skipped" },
                    { "Export failed: ${it.message ?: it.javaClass.simpleName}" },
                )
                // Clearing the job re-enables the Export button.
                exportJob = null
            }
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KeysRow {
            KeysButton("Back", onClick = onBack)
            KeyPage.entries.forEach { KeysButton(it.name, selected = page == it) { page = it } }
            KeysButton(billingState.sequencerButtonLabel, onClick = onUpgradeToPremium)
            // Goes through player.allOff, which also logs all-notes-off and clears latched and
            // pedal notes before onPanic.
            KeysButton("Panic", onClick = player::allOff)
        }
        Text(
            displayInstrumentName(instrument?.name ?: "No instrument") +
                (player.lastHit?.let { "  ${midiToNoteName(it.note)} vel ${it.velocity}" } ?: ""),
            color = Amber,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(billingState.sequencerStatusText, color = TextMuted, fontSize = 11.sp)
        // Recording and export results.
        if (status.isNotEmpty()) Text(status, color = Cyan, fontSize = 12.sp)
        if (page == KeyPage.Play) {
            KeysRow {
                KeysButton(if (recordJob != null) "Stop Rec" else "Rec", selected = recordJob != null, onClick = onRecord)
                // Enabled while playing, so the clip can be stopped, and otherwise only when a
                // clip exists.
                KeysButton(if (playJob != null) "Stop Clip" else "Play Clip", selected = playJob != null, enabled = playJob != null || performanceClip != null, onClick = onPlay)
                // During recording this shows Count-in or Recording instead of the clip
                // description.
                Text(recordPhase ?: performanceClip?.description() ?: "No clip", color = TextMuted, fontSize = 12.sp)
            }
            // The grid takes all the height left over between the controls and the pedal.
            PadGrid(player, padNotes, Modifier.weight(1f).fillMaxWidth())
            PedalButton(player)
        } else {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                KeysSection("Sound")
                KeysRow {
                    KeysChoice("Mode", playMode.label, PlayMode.entries, { it.menuLabel }, onPlayModeChanged)
                    // rootOffset indexes RootNames directly; applyRootOffset keeps stored offsets
                    // within range.
                    KeysChoice("Root", RootNames[rootOffset], RootNames.indices.toList(), { RootNames[it] }, onRootOffsetChanged)
                    // A velocity that matches a preset shows its short label; any other shows the
                    // number, for example "Vel 100".
                    KeysChoice("Vel", VelocityModes.firstOrNull { it.velocity == velocity }?.label ?: "$velocity", VelocityModes, { it.menuLabel }) { onVelocityChanged(it.velocity) }
                    // The release is compared exactly against each preset's releaseMs, so a slider
                    // value between presets shows as milliseconds.
                    KeysChoice("Rel", ReleaseMode.entries.firstOrNull { it.releaseMs == release }?.label ?: "${release.roundToInt()} ms", ReleaseMode.entries, { it.menuLabel }) { onReleaseChanged(it.releaseMs) }
                    // Hold and Slide live only in the remembered PadPlayer; no callback passes
                    // them to the caller.
                    KeysChoice("Hold", player.sustain.label, SustainMode.entries, { it.menuLabel }) { player.sustain = it }
                    KeysChoice("Slide", player.slide.label, SlideMode.entries, { it.menuLabel }) { player.slide = it }
                    KeysChoice("Feel", FeelModes.firstOrNull { it.amount == humanize }?.label ?: "${(humanize * 100).roundToInt()}%", FeelModes, { it.menuLabel }) { onHumanizeChanged(it.amount) }
                }
                Text("Volume ${(volume * 100).roundToInt()}%  Attack ${attack.roundToInt()} ms  Release ${release.roundToInt()} ms", color = TextMuted, fontSize = 12.sp)
                KeysSection("Clip")
                KeysRow {
                    // BPM moves in steps of 5 and bars in steps of 1, each clamped by KeysStepper.
                    KeysStepper("BPM", clipBpm, CLIP_MIN_BPM..CLIP_MAX_BPM, 5, onClipBpmChanged)
                    KeysStepper("Bars", clipBars, CLIP_MIN_BARS..CLIP_MAX_BARS, 1, onClipBarsChanged)
                    KeysStepper("Count-in", countInBars, 0..2, 1, onCountInBarsChanged)
                    KeysChoice("Meter", clipMeter.label, ClipMeters, { it.label }, onClipMeterChanged)
                    KeysChoice("Quantize", quantizeGrid.label, QuantizeGrid.entries, { it.label }, onQuantizeChanged)
                    KeysButton("Loop", selected = loopEnabled) { onLoopChanged(!loopEnabled) }
                    KeysButton("Click", selected = clickEnabled) { onClickChanged(!clickEnabled) }
                }
                Text(performanceClip?.description() ?: "No clip", color = TextMuted, fontSize = 12.sp)
                KeysRow {
                    // Save needs both a clip and an active saved entry; Save As New needs only a
                    // clip.
                    KeysButton("Save", enabled = performanceClip != null && activeClipId != null) { performanceClip?.let(onSavePerformanceClip) }
                    KeysButton("Save As New", enabled = performanceClip != null) { performanceClip?.let(onSaveAsNew) }
                    KeysButton("Clear", enabled = performanceClip != null, onClick = onClearPerformanceClip)
                }
                // One row per saved clip, with buttons to select it and to delete it.
                savedClips.forEach { entry ->
                    KeysRow {
                        KeysButton(entry.name, selected = entry.id == activeClipId) { onSelectPerformanceClip(entry) }
                        KeysButton("Delete ${entry.name}") { onDeleteSavedPerformanceClip(entry.id) }
                        Text(entry.clip.description(), color = TextMuted, fontSize = 12.sp)
                    }
                }
                KeysSection("Export")
                // The destination label is recomputed only when the export folder changes.
                Text(remember(exportFolderUri) { exporter.destinationLabel(exportFolderUri) }, color = TextMuted, fontSize = 12.sp)
                KeysRow {
                    // Disabled while an export runs, so two exports cannot overlap.
                    KeysButton("Export WAV", enabled = exportJob == null && instrument != null && performanceClip != null, onClick = onExport)
                    KeysButton("Choose Export Folder", onClick = onChooseExportFolder)
                }
            }
        }
    }
}

/**
 * Med's 84 matches PadPlayer's default velocity.
 */
private val VelocityModes = listOf(
    VelocityMode(56, "Soft", "Soft: gentle touch"),
    VelocityMode(84, "Med", "Medium: even touch"),
    VelocityMode(112, "Hard", "Hard: full strike"),
)

// The amount is the engine's humanize: velocity and pitch spread on each note.
private val FeelModes = listOf(
    FeelMode(0f, "Tight", "Tight: every hit the same"),
    FeelMode(0.35f, "Human", "Human: light variation"),
    FeelMode(0.7f, "Loose", "Loose: wide variation"),
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KeysRow(content: @Composable () -> Unit) {
    // FlowRow wraps the buttons onto further lines when the width runs out.
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}

@Composable
private fun KeysSection(title: String) {
    Text(title, color = Amber, fontSize = 14.sp, fontWeight = FontWeight.Black)
}

@Composable
private fun KeysButton(label: String, selected: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // A selected button is drawn in Amber with Charcoal text, which marks the active page, mode or
    // toggle.
    Button(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) Amber else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (selected) Charcoal else MaterialTheme.colorScheme.onSurface,
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) { Text(label, fontSize = 12.sp, maxLines = 1) }
}

// The button shows the short label; the menu offers the long ones.
@Composable
private fun <T> KeysChoice(title: String, label: String, options: List<T>, menuLabel: (T) -> String, onSelect: (T) -> Unit) {
    // Each choice keeps its own open flag; picking an option closes the menu before onSelect runs.
    var open by remember { mutableStateOf(false) }
    Box {
        KeysButton("$title $label") { open = true }
        DropdownMenu(open, { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(menuLabel(option)) }, onClick = { open = false; onSelect(option) })
            }
        }
    }
}

/**
 * Steps by step and clamps to range, and disables each button at its end; with the count-in range
 * 0..2, a value of 2 disables "+".
 */
@Composable
private fun KeysStepper(label: String, value: Int, range: IntRange, step: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        KeysButton("-", enabled = value > range.first) { onChange((value - step).coerceIn(range)) }
        Text("$label $value", color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
        KeysButton("+", enabled = value < range.last) { onChange((value + step).coerceIn(range)) }
    }
}
