/*
 * Pairs an editable clip note with the edit mode that applies to it.
 */
package com.lorvitro.multisampleplayer

import com.lorvitro.multisampleplayer.performance.EditableClipNote

data class SequencerHit(
    val note: EditableClipNote,
    val mode: SequencerEditMode,
)
