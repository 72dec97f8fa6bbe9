/*
 * Wraps an AudioDeviceCallback registration so that disposing this Compose effect result
 * unregisters that callback from the given AudioManager.
 */
package com.lorvitro.multisampleplayer

import android.media.AudioDeviceCallback
import android.media.AudioManager

import androidx.compose.runtime.DisposableEffectResult

class AudioDeviceCallbackDisposable(
    private val audioManager: AudioManager,
    private val callback: AudioDeviceCallback
) : DisposableEffectResult {
    override fun dispose() {
        audioManager.unregisterAudioDeviceCallback(callback)
    }
}
