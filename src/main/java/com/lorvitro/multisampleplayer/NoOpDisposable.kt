/*
 * Compose disposable result whose dispose does nothing and releases no resources.
 */
package com.lorvitro.multisampleplayer

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
