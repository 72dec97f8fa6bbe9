/*
 * Cleanup object returned from a DisposableEffect. When disposed, it ends any preview playback
 * through the shared job and state holders, then closes the preview scheduler.
 */
package com.lorvitro.multisampleplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.lorvitro.multisampleplayer.performance.MonotonicPlaybackScheduler
import kotlinx.coroutines.Job

class PreviewStopEffect(
    private val previewScheduler: MonotonicPlaybackScheduler,
    private val onPanic: () -> Unit,
    private val previewJob: MutableState<Job?>,
    private val isPreviewPlaying: MutableState<Boolean>,
    private val playheadMs: MutableState<Long>,
) : DisposableEffectResult {
    override fun dispose() {
        // The preview is stopped before the scheduler it may still use is closed.
        stopPreview(onPanic, previewJob, isPreviewPlaying, playheadMs)
        previewScheduler.close()
    }
}
