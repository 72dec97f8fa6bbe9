/*
 * Mixes one note of a decoded sample into an interleaved stereo float block, one output frame per
 * render call. Each call advances a fractional read position by a pitch-and-rate ratio and ramps a
 * linear attack or release envelope. It clears active when the sample runs out or the release
 * reaches zero.
 */
package com.lorvitro.multisampleplayer.audio

import com.lorvitro.multisampleplayer.data.DecodedSample
import kotlin.math.min
import kotlin.math.pow

internal class ExportVoice(
    val note: Int,
    val sample: DecodedSample,
    rootMidiNote: Int,
    velocity: Int,
    val attackIncrement: Float,
    val releaseIncrement: Float,
) {
    private var position = 0.0
    // Pitch shift relative to the root note, resampled to the 44.1 kHz export rate.
    private val playbackRate: Double =
        2.0.pow((note - rootMidiNote) / 12.0) * sample.sampleRate / EXPORT_SAMPLE_RATE
    private val gain = velocity.coerceIn(1, 127) / 127.0f
    private var envelope = 0.0f
    var released = false
    var active = true

    fun render(block: FloatArray, startSample: Int, masterVolume: Float) {
        if (!active || sample.frameCount <= 1) {
            return
        }

        val leftIndex = position.toInt()
        // The voice stops once fewer than two source frames remain from leftIndex.
        if (leftIndex >= sample.frameCount - 1) {
            active = false
            return
        }

        if (released) {
            envelope -= releaseIncrement
            if (envelope <= 0.0f) {
                active = false
                return
            }
        } else if (envelope < 1.0f) {
            envelope = min(1.0f, envelope + attackIncrement)
        }

        val fraction = (position - leftIndex).toFloat()
        val left = interpolate(sample, leftIndex, 0, fraction)
        // Mono samples read channel 0 for both the left and right outputs.
        val right = interpolate(sample, leftIndex, if (sample.channelCount <= 1) 0 else 1, fraction)
        val amplitude = gain * envelope * masterVolume
        block[startSample] += left * amplitude
        block[startSample + 1] += right * amplitude
        position += playbackRate
    }
}
