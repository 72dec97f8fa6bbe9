/*
 * Couples a SampleLayer with a root MIDI note as one value.
 */
package com.lorvitro.multisampleplayer.data

data class SelectedSample(val layer: SampleLayer, val rootMidiNote: Int)
