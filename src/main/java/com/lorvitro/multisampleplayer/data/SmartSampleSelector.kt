package com.lorvitro.multisampleplayer.data

private const val SMART_ROOT_TARGET = 19
private const val SMART_SAMPLE_TARGET = 60
private const val FULL_SAMPLE_LIMIT = 64
private const val MAX_REPRESENTATIVE_VELOCITIES = 6
/**
 * Spacing is in semitones, so 4 means one root per major third.
 */
private const val TARGET_ROOT_GAP_SEMITONES = 4
