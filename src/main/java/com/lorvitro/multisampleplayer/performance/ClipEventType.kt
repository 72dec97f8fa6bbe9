/*
 * Distinguishes the two clip event kinds, note-on and note-off.
 */
package com.lorvitro.multisampleplayer.performance

enum class ClipEventType {
    NoteOn,
    NoteOff,
}
