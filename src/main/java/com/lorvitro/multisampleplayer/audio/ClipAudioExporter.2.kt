package com.lorvitro.multisampleplayer.audio

import com.lorvitro.multisampleplayer.data.DecodedSample
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.performance.PerformanceClip
import com.lorvitro.multisampleplayer.performance.QuantizeGrid
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

private const val EXPORT_SAMPLE_RATE = 44_100
private const val EXPORT_CHANNELS = 2
private const val EXPORT_BLOCK_FRAMES = 512
private const val EXPORT_MAX_VOICES = 24
private const val EXPORT_END_FADE_MS = 8
private const val EXPORT_INV_SHORT = 1f / 32768f

// Frees a slot by dropping the first released voice, or the oldest voice if none is released.
internal fun MutableList<ExportVoice>.trimToVoiceLimit() {
    if (size < EXPORT_MAX_VOICES) return
    val releasedIndex = indexOfFirst { it.released }
    if (releasedIndex >= 0) {
        removeAt(releasedIndex)
    } else {
        removeAt(0)
    }
}

/**
 * Per-sample step that takes an envelope from 0 to 1 in ms, e.g. 10 ms = 441 samples gives about
 * 0.00227. The floor keeps very long times from producing a step too small to progress.
 */
internal fun envelopeIncrement(ms: Float, fallback: Float): Float {
    if (ms <= 0f) return fallback
    val seconds = ms / 1000f
    return (1f / (seconds * EXPORT_SAMPLE_RATE)).coerceAtLeast(0.000001f)
}

internal fun interpolate(sample: DecodedSample, frame: Int, channel: Int, frac: Float): Float {
    val c0 = pcmAt(sample, frame, channel)
    val c1 = pcmAt(sample, frame + 1, channel)
    return c0 + ((c1 - c0) * frac)
}

private fun pcmAt(sample: DecodedSample, frame: Int, channel: Int): Float {
    // Edge frames are clamped, so interpolating at the last frame repeats it. frameCount or
    // channelCount of 0 makes coerceIn throw.
    val clampedFrame = frame.coerceIn(0, sample.frameCount - 1)
    val clampedChannel = channel.coerceIn(0, sample.channelCount - 1)
    val index = (clampedFrame * sample.channelCount) + clampedChannel
    // Guards pcm arrays shorter than frameCount * channelCount.
    if (index !in sample.pcm16Interleaved.indices) return 0f
    return sample.pcm16Interleaved[index] * EXPORT_INV_SHORT
}

// Soft knee above 0.92, hard ceiling at 0.995.
internal fun softLimit(value: Float): Float {
    val magnitude = abs(value)
    if (magnitude <= 0.92f) return value
    val over = magnitude - 0.92f
    val compressed = 0.92f + (over / (1f + (over * 8f)))
    val clipped = minOf(0.995f, compressed)
    return if (value < 0f) -clipped else clipped
}

/**
 * bytes must hold frames * 4; samples are written little-endian, low byte first.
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

internal fun writeWavHeader(wav: OutputStream, frames: Int, dataBytes: Int) {
    val byteRate = EXPORT_SAMPLE_RATE * EXPORT_CHANNELS * 2
    val blockAlign = EXPORT_CHANNELS * 2
    writeAscii(wav, "RIFF")
    // 36 is the rest of the 44-byte header after the 8-byte RIFF tag and size: "WAVE" 4 + fmt
    // chunk 24 + data chunk header 8.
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
    writeLeInt(wav, frames * blockAlign)
}

private fun writeAscii(out: OutputStream, value: String) {
    out.write(value.toByteArray(Charsets.US_ASCII))
}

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
    // Locale.US keeps the timestamp digits ASCII on any device locale.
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
    appendLine(clip.serialize())
}
