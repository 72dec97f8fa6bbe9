/*
 * Renders a performance clip offline into a 16-bit stereo 44.1 kHz WAV and writes a plain-text
 * description next to it. exportClip turns the clip's millisecond events into frame positions,
 * picks a folder through exportDestination and a free base name through uniqueExportBase, then
 * renders block by block. For each frame it applies due events, mixes live voices, fades the last
 * few milliseconds and soft-limits; each block is then packed into little-endian PCM. Decoded
 * samples are cached per layer for one export, voices are capped by trimToVoiceLimit, and failures
 * surface as exceptions from require or error.
 */
package com.lorvitro.multisampleplayer.audio

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import com.lorvitro.multisampleplayer.data.DecodedSample
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.data.SampleLayer
import com.lorvitro.multisampleplayer.data.WavDecoder
import com.lorvitro.multisampleplayer.performance.ClipEventType
import com.lorvitro.multisampleplayer.performance.PerformanceClip
import com.lorvitro.multisampleplayer.performance.QuantizeGrid
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state between exports apart from the context and its content resolver.
 */
class ClipAudioExporter(
    private val context: Context
) {
    private val contentResolver: ContentResolver = context.contentResolver

    /**
     * Runs on the IO dispatcher and throws IllegalArgumentException when the clip has no note-ons
     * or no note finds a playable layer, and IllegalStateException when a needed sample cannot be
     * decoded.
     */
    suspend fun exportClip(
        instrument: Instrument,
        clip: PerformanceClip,
        quantizeGrid: QuantizeGrid,
        nameHint: String,
        masterVolume: Float,
        attackMs: Float,
        releaseMs: Float,
        exportFolderUri: Uri?
    ): ClipExportResult = withContext(Dispatchers.IO) {
        val safeClip = clip.guarded()
        val playbackEvents = safeClip.playbackEvents(quantizeGrid)
        // Checked before any destination is resolved or file opened, so an empty clip leaves
        // nothing behind.
        require(playbackEvents.any { it.type == ClipEventType.NoteOn }) { "No notes to export." }

        // The frame count is fixed from the clip length, not from the notes, so sound still
        // ringing at the end is cut off; 2000 ms gives 2.0 × 44100 = 88200 frames, and a zero
        // length still gives one frame.
        val totalFrames = (safeClip.lengthMs / 1_000.0 * SAMPLE_RATE)
            .roundToLong()
            .coerceAtLeast(1L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
        // Note-offs are handled before note-ons that fall on the same frame.
        val renderEvents = playbackEvents.map { event ->
            RenderEvent(
                frame = (event.timeMs / 1_000.0 * SAMPLE_RATE)
                    .roundToInt()
                    .coerceIn(0, totalFrames),
                type = event.type,
                note = event.note,
                velocity = event.velocity
            )
        }.filter { it.frame < totalFrames || it.type == ClipEventType.NoteOff }
            .sortedWith(compareBy<RenderEvent> { it.frame }.thenBy { if (it.type == ClipEventType.NoteOff) 0 else 1 })

        val destination = exportDestination(exportFolderUri)
        val baseName = uniqueExportBase(destination, instrument.name, nameHint)
        val wavFileName = "$baseName.wav"
        val metadataFileName = "$baseName.mspclip.txt"
        // Keyed by the layer's native sample id, so each layer is decoded at most once per export
        // however often it is triggered.
        val sampleCache = LinkedHashMap<Long, DecodedSample>()
        val liveVoices = mutableListOf<ExportVoice>()
        var nextEvent = 0
        var rendered = 0
        var skipped = 0

        destination.openOutputStream(wavFileName, "audio/wav").use { output ->
            val clampedAttack = attackMs.coerceIn(0f, 500f)
            val clampedRelease = releaseMs.coerceIn(5f, 3000f)
            val clampedVolume = masterVolume.coerceIn(0f, 1f)
            // At 10 ms this is 1 / (0.01 × 44100) ≈ 0.00227 per frame; an attack of 0 uses the
            // fallback 1.0 and reaches full level in one frame.
            val attackIncrement = envelopeIncrement(clampedAttack, 1.0f)
            val releaseIncrement = envelopeIncrement(clampedRelease, 0.001f)
            // Length of the fade-out at the very end of the clip, to avoid a click.
            val declickFrames = (SAMPLE_RATE * EXPORT_END_FADE_MS / 1000).coerceAtLeast(1)
            // Interleaved left/right floats for one block; the PCM buffer holds the same frames at
            // two bytes per sample.
            val block = FloatArray(BLOCK_FRAMES * CHANNELS)
            val pcmBytes = ByteArray(BLOCK_FRAMES * CHANNELS * BYTES_PER_SAMPLE)
            val totalDataBytes = totalFrames * CHANNELS * BYTES_PER_SAMPLE

            // The header can be written first because the data size is already known: 88200 frames
            // × 2 channels × 2 bytes = 352800 bytes.
            writeWavHeader(output, totalFrames, totalDataBytes)

            var frame = 0
            while (frame < totalFrames) {
                val frames = min(BLOCK_FRAMES, totalFrames - frame)
                // Only the used part is cleared; the last block may be shorter than BLOCK_FRAMES.
                block.fill(0f, 0, frames * CHANNELS)
                for (i in 0 until frames) {
                    val absoluteFrame = frame + i
                    // Events are consumed once their frame is reached, so each takes effect before
                    // the frame it falls on is mixed.
                    while (nextEvent < renderEvents.size && renderEvents[nextEvent].frame <= absoluteFrame) {
                        val event = renderEvents[nextEvent]
                        when (event.type) {
                            ClipEventType.NoteOn -> {
                                val sampleMatch = instrument.closestPlayableLayer(event.note, event.velocity)
                                // A note with no matching layer is counted as skipped and
                                // otherwise ignored.
                                if (sampleMatch == null) {
                                    skipped++
                                } else {
                                    val decoded = sampleCache.getOrPut(sampleMatch.layer.nativeSampleId) {
                                        decodeLayer(sampleMatch.layer)
                                    }
                                    // Making room before adding keeps the list at no more than
                                    // EXPORT_MAX_VOICES.
                                    liveVoices.trimToVoiceLimit()
                                    liveVoices.add(
                                        ExportVoice(
                                            note = event.note,
                                            sample = decoded,
                                            rootMidiNote = sampleMatch.rootMidiNote,
                                            velocity = event.velocity.coerceIn(1, 127),
                                            attackIncrement = attackIncrement,
                                            releaseIncrement = releaseIncrement
                                        )
                                    )
                                    rendered++
                                }
                            }

                            ClipEventType.NoteOff -> {
                                // Every voice on that note is released, so repeated note-ons of
                                // one pitch all stop together.
                                liveVoices.forEach { voice ->
                                    if (voice.note == event.note) voice.released = true
                                }
                            }
                        }
                        nextEvent++
                    }

                    val offset = i * CHANNELS
                    liveVoices.forEach { voice ->
                        voice.render(block, offset, clampedVolume)
                    }
                    // Voices that report inactive after rendering are dropped, which is how
                    // released voices leave the mix.
                    liveVoices.removeAll { !it.active }

                    // With declickFrames = 352, gain runs from 351/352 down to 1/352 on the final
                    // frame.
                    val framesToEnd = totalFrames - absoluteFrame
                    if (framesToEnd < declickFrames) {
                        val fadeGain = (framesToEnd.toFloat() / declickFrames).coerceIn(0f, 1f)
                        block[offset] *= fadeGain
                        block[offset + 1] *= fadeGain
                    }

                    // Limiting follows the fade and volume, so the final value never exceeds 0.995
                    // in magnitude.
                    block[offset] = softLimit(block[offset])
                    block[offset + 1] = softLimit(block[offset + 1])
                }

                floatBlockToPcm16(block, pcmBytes, frames)
                output.write(pcmBytes, 0, frames * CHANNELS * BYTES_PER_SAMPLE)
                frame += frames
            }
        }

        // At this point the WAV is already written; it is removed again, and no metadata is
        // written, unless at least one note sounded.
        if (rendered == 0) destination.delete(wavFileName)
        // IllegalArgumentException is raised only after the unused WAV has been deleted.
        require(rendered > 0) { "No playable sample zones matched this clip." }

        val metadata = buildMetadata(
            instrument = instrument,
            clip = safeClip,
            quantizeGrid = quantizeGrid,
            nameHint = nameHint,
            wavName = wavFileName,
            destinationLabel = destination.label,
            usedSamples = rendered,
            skippedNotes = skipped
        )
        destination.openOutputStream(metadataFileName, "text/plain").use { output ->
            output.write(metadata.toByteArray(Charsets.UTF_8))
        }

        ClipExportResult(
            wavName = wavFileName,
            metadataName = metadataFileName,
            displayPath = destination.displayPath(wavFileName),
            destinationLabel = destination.label,
            usedSamples = rendered,
            skippedNotes = skipped
        )
    }

    /**
     * Resolving the label can create the local Exports folder; any failure there yields the prompt
     * text instead.
     */
    fun destinationLabel(exportFolderUri: Uri?): String {
        return runCatching { exportDestination(exportFolderUri).label }.getOrElse { "Choose export folder" }
    }

    /**
     * A chosen tree is used only if DocumentFile opens it and reports it writable; otherwise the
     * code falls back to app-specific storage.
     */
    private fun exportDestination(exportFolderUri: Uri?): ExportDestination {
        if (exportFolderUri != null) {
            val tree = DocumentFile.fromTreeUri(context, exportFolderUri)
            if (tree != null && tree.canWrite()) return ExportDestination.Tree(contentResolver, tree, "Chosen export folder")
        }
        // Prefers a removable volume, then the first external app directory, then internal
        // storage.
        val externalDirs = context.getExternalFilesDirs(null).filterNotNull()
        val removable = externalDirs.firstOrNull { Environment.isExternalStorageRemovable(it) }
        val selected = removable
            ?: externalDirs.firstOrNull()
            ?: context.filesDir

        val exportsDir = File(selected, "Exports")
        // Either failure aborts the export with IllegalArgumentException.
        require(exportsDir.exists() || exportsDir.mkdirs()) { "Could not create export folder." }
        require(exportsDir.canWrite()) { "Export folder is not writable." }

        val label = if (removable != null) "SD app export folder" else "Phone app export folder"
        return ExportDestination.Local(exportsDir, label)
    }

    private fun uniqueExportBase(destination: ExportDestination, instrumentName: String, nameHint: String): String {
        // Second resolution, so two exports in one second rely on the numeric suffix below.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // For instrument "Grand Piano!" and hint "Verse" this yields stamp_Grand_Piano__Verse;
        // blank parts are left out and the whole is capped at 110 characters.
        val part = listOf(stamp, safeFilePart(instrumentName), safeFilePart(nameHint))
            .filter { it.isNotBlank() }
            .joinToString("_")
            .take(110)
        var candidate = part.ifBlank { "MultiSamplePlayer_Loop_$stamp" }
        var index = 2
        // A name is taken only if neither the WAV nor the text file exists, so both always share
        // one base; suffixes start at _2.
        while (destination.exists("$candidate.wav") || destination.exists("$candidate.mspclip.txt")) {
            candidate = "${part}_$index"
            index++
        }
        return candidate
    }

    private fun safeFilePart(value: String): String {
        // Each run of characters outside letters, digits, dot, underscore, space and hyphen
        // becomes a single underscore, whitespace runs become underscores, and the result is
        // capped at 48 characters.
        return value
            .replace(Regex("[^A-Za-z0-9._ -]+"), "_")
            .trim()
            .replace(Regex("\\s+"), "_")
            .take(48)
    }

    private fun decodeLayer(layer: SampleLayer): DecodedSample {
        // A null stream or a failed decode both end in IllegalStateException naming the layer's
        // file.
        val input = openSampleStream(layer.uri)
        val decoded = input?.use { WavDecoder.decode(it) }
        return decoded ?: error("Could not decode ${layer.fileName}")
    }

    private fun openSampleStream(uri: Uri): InputStream? {
        // file URIs are opened directly from their path; every other scheme goes through the
        // content resolver.
        return if (uri.scheme == "file") {
            uri.path?.let { FileInputStream(File(it)) }
        } else {
            contentResolver.openInputStream(uri)
        }
    }

    /**
     * These must match the EXPORT_ constants below, since the header and PCM packing use those
     * while frame and buffer sizes here use these.
     */
    private companion object {
        const val SAMPLE_RATE = 44100
        const val CHANNELS = 2
        const val BYTES_PER_SAMPLE = 2
        const val BLOCK_FRAMES = 512
    }
}

internal const val EXPORT_SAMPLE_RATE = 44_100
private const val EXPORT_CHANNELS = 2
private const val EXPORT_BLOCK_FRAMES = 512
private const val EXPORT_MAX_VOICES = 24
private const val EXPORT_END_FADE_MS = 8
/**
 * Scales a 16-bit value into the range -1 to just under 1.
 */
private const val EXPORT_INV_SHORT = 1f / 32768f

// Frees a slot by dropping the first released voice, or the oldest voice if none is released.
internal fun MutableList<ExportVoice>.trimToVoiceLimit() {
    // Below the limit nothing is removed; at or above it exactly one voice goes.
    if (size < EXPORT_MAX_VOICES) return
    val releasedIndex = indexOfFirst { it.released }
    if (releasedIndex >= 0) {
        removeAt(releasedIndex)
    } else {
        removeAt(0)
    }
}

/**
 * Returns the per-frame step that moves an envelope across its full range in the given time;
 * non-positive times use the fallback, and the floor keeps the step above zero.
 */
internal fun envelopeIncrement(ms: Float, fallback: Float): Float {
    if (ms <= 0f) return fallback
    val seconds = ms / 1000f
    return (1f / (seconds * EXPORT_SAMPLE_RATE)).coerceAtLeast(0.000001f)
}

/**
 * Linear blend between a frame and the next; at the last frame both reads clamp to the same frame,
 * so the value is flat.
 */
internal fun interpolate(sample: DecodedSample, frame: Int, channel: Int, frac: Float): Float {
    val c0 = pcmAt(sample, frame, channel)
    val c1 = pcmAt(sample, frame + 1, channel)
    return c0 + ((c1 - c0) * frac)
}

private fun pcmAt(sample: DecodedSample, frame: Int, channel: Int): Float {
    // Out-of-range frames and channels read the nearest edge, so a mono sample feeds both output
    // channels.
    val clampedFrame = frame.coerceIn(0, sample.frameCount - 1)
    val clampedChannel = channel.coerceIn(0, sample.channelCount - 1)
    val index = (clampedFrame * sample.channelCount) + clampedChannel
    if (index !in sample.pcm16Interleaved.indices) return 0f
    return sample.pcm16Interleaved[index] * EXPORT_INV_SHORT
}

// Soft knee above 0.92, hard ceiling at 0.995.
internal fun softLimit(value: Float): Float {
    val magnitude = abs(value)
    // Below the knee the value passes unchanged.
    if (magnitude <= 0.92f) return value
    val over = magnitude - 0.92f
    // For input 1.0, over = 0.08 and the result is 0.92 + 0.08 / 1.64 ≈ 0.969; large inputs
    // approach 1.045 and are held at 0.995.
    val compressed = 0.92f + (over / (1f + (over * 8f)))
    val clipped = minOf(0.995f, compressed)
    return if (value < 0f) -clipped else clipped
}

/**
 * Packs the first frames × EXPORT_CHANNELS floats as signed 16-bit little-endian; 0.5 becomes
 * 16384, written as bytes 0x00 then 0x40.
 */
internal fun floatBlockToPcm16(block: FloatArray, bytes: ByteArray, frames: Int) {
    val totalSamples = frames * EXPORT_CHANNELS
    var offset = 0
    for (i in 0 until totalSamples) {
        val sample = (block[i].coerceIn(-1f, 1f) * Short.MAX_VALUE)
            .roundToInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        bytes[offset++] = (sample and 0xFF).toByte()
        bytes[offset++] = ((sample shr 8) and 0xFF).toByte()
    }
}

/**
 * Writes the 44-byte canonical PCM header: a 16-byte fmt chunk with format 1, the fixed rate and
 * channel count, then the data chunk size.
 */
internal fun writeWavHeader(wav: OutputStream, frames: Int, dataBytes: Int) {
    val byteRate = EXPORT_SAMPLE_RATE * EXPORT_CHANNELS * 2
    val blockAlign = EXPORT_CHANNELS * 2
    writeAscii(wav, "RIFF")
    // The RIFF size counts everything after its own field: 36 header bytes plus the data.
    writeLeInt(wav, dataBytes + 36)
    writeAscii(wav, "WAVE")
    writeAscii(wav, "fmt ")
    writeLeInt(wav, 16)
    writeLeShort(wav, 1)
    writeLeShort(wav, EXPORT_CHANNELS)
    writeLeInt(wav, EXPORT_SAMPLE_RATE)
    writeLeInt(wav, byteRate)
    writeLeShort(wav, blockAlign)
    writeLeShort(wav, 16)
    writeAscii(wav, "data")
    // Equal to dataBytes, since blockAlign is EXPORT_CHANNELS × 2.
    writeLeInt(wav, frames * blockAlign)
}

private fun writeAscii(out: OutputStream, value: String) {
    out.write(value.toByteArray(Charsets.US_ASCII))
}

/**
 * Low byte first, matching the little-endian WAV layout.
 */
private fun writeLeShort(out: OutputStream, value: Int) {
    out.write(value and 0xFF)
    out.write((value shr 8) and 0xFF)
}

private fun writeLeInt(out: OutputStream, value: Int) {
    out.write(value and 0xFF)
    out.write((value shr 8) and 0xFF)
    out.write((value shr 16) and 0xFF)
    out.write((value shr 24) and 0xFF)
}

/**
 * Builds the companion text: export settings and counts first, then a blank line and the clip's
 * own serialized form.
 */
internal fun buildMetadata(
    instrument: Instrument,
    clip: PerformanceClip,
    quantizeGrid: QuantizeGrid,
    nameHint: String,
    wavName: String,
    destinationLabel: String,
    usedSamples: Int,
    skippedNotes: Int,
): String = buildString {
    appendLine("Multi-Sample Player Loop Export")
    appendLine("Instrument: ${instrument.name}")
    appendLine("Clip name: $nameHint")
    appendLine("Created: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
    appendLine("Destination: $destinationLabel")
    appendLine("WAV file: $wavName")
    appendLine("Sample rate: $EXPORT_SAMPLE_RATE")
    appendLine("Channels: stereo")
    appendLine("Bit depth: 16-bit PCM")
    appendLine("BPM: ${clip.bpm}")
    appendLine("Bars: ${clip.bars}")
    appendLine("Meter: ${clip.meterLabel}")
    appendLine("Quantize export: ${quantizeGrid.label}")
    appendLine("Note-ons: ${clip.noteOnCount}")
    appendLine("Triggered sample voices: $usedSamples")
    appendLine("Skipped notes: $skippedNotes")
    appendLine()
    appendLine("Clip data:")
    // Written last, so everything after "Clip data:" is the serialized clip alone.
    appendLine(clip.serialize())
}
