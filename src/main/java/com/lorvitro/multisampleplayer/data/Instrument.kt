/*
 * Holds an instrument's scanned samples, grouped by MIDI note, and picks which layer answers a
 * played note.
 */
package com.lorvitro.multisampleplayer.data

import android.net.Uri

data class Instrument(
    val name: String,
    val folderUri: Uri,
    val samples: List<SampleLayer>,
    val notes: Map<Int, List<SampleLayer>>,
    val minMidiNote: Int?,
    val maxMidiNote: Int?,
    val detectedVelocities: List<Int>,
    val validation: ValidationResult,
) {
    /**
     * Falls back to the nearest sampled note, taking the first key met on a tie, then the layer
     * with the nearest velocity; a request for 51 with keys 48 and 53 uses 53.
     */
    fun closestPlayableLayer(midiNote: Int, velocity: Int): SelectedSample? {
        if (notes.isEmpty()) return null
        val exactMidi = if (notes.containsKey(midiNote)) {
            midiNote
        } else {
            notes.keys.minBy { kotlin.math.abs(it - midiNote) }
        }

        val layers = notes[exactMidi] ?: return null
        val nearestVelocityLayer = layers.minByOrNull { kotlin.math.abs(it.velocity - velocity) } ?: return null
        return SelectedSample(nearestVelocityLayer, exactMidi)
    }
}
