package com.lorvitro.multisampleplayer

import com.lorvitro.multisampleplayer.data.Instrument

val RootNames = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

/**
 * The scale the 16 pads walk up from the root, starting at C3 (MIDI 48) plus the root offset.
 */
enum class PlayMode(val label: String, val menuLabel: String, val intervals: List<Int>) {
    Major("Major", "Major scale", listOf(0, 2, 4, 5, 7, 9, 11)),
    Minor("Minor", "Natural minor scale", listOf(0, 2, 3, 5, 7, 8, 10)),
    Pentatonic("Penta", "Major pentatonic", listOf(0, 2, 4, 7, 9)),
    Chromatic("Chrom", "Chromatic: every semitone", (0..11).toList());

    fun padNotes(rootOffset: Int, count: Int = 16): List<Int> = List(count) { index ->
        48 + rootOffset + 12 * (index / intervals.size) + intervals[index % intervals.size]
    }

    companion object {
        fun fromName(name: String?): PlayMode = entries.firstOrNull { it.name == name } ?: Major
    }
}

/**
 * Drum kits are played by their mapped notes instead of a scale.
 */
fun isPercussiveInstrument(instrument: Instrument?): Boolean {
    val name = instrument?.name?.lowercase() ?: return false
    return listOf("drum", "perc", "kit").any { it in name }
}

fun displayInstrumentName(name: String): String =
    name.replace('_', ' ').replace(Regex("\\s+"), " ").trim().ifBlank { "Instrument" }
