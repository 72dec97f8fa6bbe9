/*
 * Compose disposable result that, when disposed, shuts down the audio engine, then releases the
 * click tone player, then stops the billing manager, in that fixed order.
 */
package com.lorvitro.multisampleplayer

import androidx.compose.runtime.DisposableEffectResult

import com.lorvitro.multisampleplayer.audio.AudioEngineController
import com.lorvitro.multisampleplayer.billing.PlayBillingManager

class PlaybackDisposable(
    private val audio: AudioEngineController,
    private val clickPlayer: ClickTonePlayer,
    private val billingManager: PlayBillingManager
) : DisposableEffectResult {
    override fun dispose() {
        audio.shutdown()
        clickPlayer.release()
        billingManager.stop()
    }
}
