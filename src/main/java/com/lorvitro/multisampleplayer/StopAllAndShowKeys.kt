/*
 * Calls the audio engine's panic, then refreshes billing, and only after both return sets the
 * shared screen state to Keys.
 */
package com.lorvitro.multisampleplayer

import androidx.compose.runtime.MutableState

import com.lorvitro.multisampleplayer.audio.AudioEngineController
import com.lorvitro.multisampleplayer.billing.PlayBillingManager

private suspend fun stopAllAndShowKeys(
    audio: AudioEngineController,
    billingManager: PlayBillingManager,
    screen: MutableState<Screen>
) {
    audio.panic()
    billingManager.refresh()
    screen.value = Screen.Keys
}
