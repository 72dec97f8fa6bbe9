/*
 * Stores a named performance clip with an id and millisecond creation and update timestamps.
 */
package com.lorvitro.multisampleplayer

import com.lorvitro.multisampleplayer.performance.PerformanceClip

data class SavedPerformanceClip(
    val id: String,
    val name: String,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val clip: PerformanceClip,
)
