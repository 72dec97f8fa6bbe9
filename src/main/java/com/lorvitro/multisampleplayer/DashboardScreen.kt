/*
 * Draws the start screen: the loaded instrument's summary, the status and load progress, the
 * built-in packs, the buttons for loading and playing, and the sound sliders. It holds no state of
 * its own: every value arrives as a parameter and every action leaves through a callback, so the
 * caller owns the busy flags and the audio settings. While isBusy is set, the pack, folder and
 * play buttons are disabled and a progress bar is shown.
 */
package com.lorvitro.multisampleplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvitro.multisampleplayer.data.BundledSamplePack
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.data.InstrumentLibrarySnapshot
import com.lorvitro.multisampleplayer.data.bytesToMiB
import kotlin.math.roundToInt

@Composable
fun DashboardScreen(
    instrument: Instrument?,
    status: String,
    isBusy: Boolean,
    loadProgress: String,
    librarySnapshot: InstrumentLibrarySnapshot,
    libraryStatus: String,
    libraryBusy: Boolean,
    velocity: Int,
    volume: Float,
    attack: Float,
    release: Float,
    samplePacks: List<BundledSamplePack>,
    sequencerUnlocked: Boolean,
    onFilesSelected: () -> Unit,
    onRefreshLibrary: () -> Unit,
    onLoadPack: (BundledSamplePack) -> Unit,
    onPlayInstrument: () -> Unit,
    onVelocityChanged: (Int) -> Unit,
    onVolumeChanged: (Float) -> Unit,
    onAttackChanged: (Float) -> Unit,
    onReleaseChanged: (Float) -> Unit,
    onPanic: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Multi-Sample Player", color = Amber, fontSize = 24.sp, fontWeight = FontWeight.Black)
        InstrumentSummary(instrument)
        Text(status, color = Color.White, fontSize = 14.sp)
        // The progress line is shown only when it is non-blank; loadInstrument clears it at the
        // start of each load.
        if (loadProgress.isNotBlank()) Text(loadProgress, color = TextMuted, fontSize = 12.sp)
        if (isBusy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Amber)

        SectionTitle("Built-in packs")
        // A locked pack's button stays enabled and is only restyled, so a tap still reaches
        // onLoadPack.
        samplePacks.forEach { pack ->
            val locked = pack.requiresDeluxe && !sequencerUnlocked
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = { onLoadPack(pack) },
                    enabled = !isBusy,
                    colors = ButtonDefaults.buttonColors(containerColor = if (locked) Charcoal else Amber),
                ) {
                    Text(pack.displayName, color = if (locked) TextMuted else Charcoal)
                }
                Text(
                    if (locked) "Deluxe, locked: ${pack.description}" else pack.description,
                    color = TextMuted,
                    fontSize = 12.sp,
                )
            }
        }

        SectionTitle("Instrument")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onFilesSelected, enabled = !isBusy) { Text("Load New Folder", color = Cyan) }
            // Stays enabled during a load, so the library can be opened at any time.
            OutlinedButton(onClick = onRefreshLibrary) { Text("Library", color = Cyan) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Play needs a loaded instrument and no load in progress.
            Button(onClick = onPlayInstrument, enabled = instrument != null && !isBusy) { Text("Play") }
            // Panic is never disabled, so stuck notes can always be stopped.
            OutlinedButton(onClick = onPanic) { Text("Panic", color = Amber) }
        }
        // A blank libraryStatus falls back to the snapshot counts, giving for example "Library: 2
        // on phone, 0 on SD  (working)" while a copy runs.
        Text(
            "Library: " + libraryStatus.ifBlank { "${librarySnapshot.phoneCount} on phone, ${librarySnapshot.sdCount} on SD" } +
                if (libraryBusy) "  (working)" else "",
            color = TextMuted,
            fontSize = 12.sp,
        )

        SectionTitle("Sound")
        // The slider works in floats over 1..127, and the value is rounded back to an Int before
        // the callback.
        LabeledSlider("Velocity", "$velocity", velocity.toFloat(), 1f..127f) { onVelocityChanged(it.roundToInt()) }
        // Volume runs from 0 to 1 and is shown as a percent: 0.756 shows as "76%".
        LabeledSlider("Volume", "${(volume * 100).roundToInt()}%", volume, 0f..1f, onVolumeChanged)
        LabeledSlider("Attack", "${attack.roundToInt()} ms", attack, 0f..500f, onAttackChanged)
        // Release starts at 5 ms, while Attack can go down to 0.
        LabeledSlider("Release", "${release.roundToInt()} ms", release, 5f..3000f, onReleaseChanged)
    }
}

/**
 * Shows what the scan found: counts, range, velocity layers, the load plan and every message.
 */
@Composable
private fun InstrumentSummary(instrument: Instrument?) {
    // With no instrument there is a single line and nothing else.
    if (instrument == null) {
        Text("No instrument loaded", color = TextMuted, fontSize = 14.sp)
        return
    }
    val validation = instrument.validation
    val plan = validation.loadPlan
    Text(displayInstrumentName(instrument.name), color = Cyan, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    // Reads, for example, "Samples loaded: 40 of 48 mapped (52 WAVs)".
    Text(
        "Samples loaded: ${validation.loadedSamples} of ${validation.parsedSamples} mapped (${validation.totalWavFiles} WAVs)",
        color = Color.White,
        fontSize = 13.sp,
    )
    // Missing note names show "-", and an empty layer list joins to "" and also shows "-".
    Text(
        "Range ${validation.minNoteName ?: "-"} to ${validation.maxNoteName ?: "-"}  " +
            "Velocity layers ${validation.velocityLayers.joinToString(", ").ifBlank { "-" }}",
        color = TextMuted,
        fontSize = 12.sp,
    )
    // Shows the plan's profile, its loaded and source sample counts, and its estimated cache size
    // in MiB.
    Text(
        "Load plan ${plan.profileName}: ${plan.loadedSamples} / ${plan.sourceSamples}, " +
            "${bytesToMiB(plan.loadedEstimatedCacheBytes)}",
        color = TextMuted,
        fontSize = 12.sp,
    )
    // Unmapped and unsupported files are summed, so 2 of one and 1 of the other show "Skipped
    // files: 3".
    val skipped = validation.unmappedFiles.size + validation.unsupportedFiles.size
    if (skipped > 0) Text("Skipped files: $skipped", color = Amber, fontSize = 12.sp)
    validation.warnings.forEach { Text("Warning: $it", color = Amber, fontSize = 12.sp) }
    validation.errors.forEach { Text("Error: $it", color = Color(0xFFFF6B6B), fontSize = 12.sp) }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = Amber, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun LabeledSlider(
    label: String,
    valueText: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Text("$label  $valueText", color = TextMuted, fontSize = 12.sp)
        // The label doubles as the test tag, so tests can find each slider by it; labels need to
        // stay unique on the screen.
        Slider(value = value, onValueChange = onValueChange, valueRange = range, modifier = Modifier.testTag(label))
    }
}
