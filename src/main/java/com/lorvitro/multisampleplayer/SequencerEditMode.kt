/*
 * Names the three edit actions: move, resize start and resize end.
 */
package com.lorvitro.multisampleplayer

enum class SequencerEditMode {
    Move,
    ResizeStart,
    ResizeEnd,
}
