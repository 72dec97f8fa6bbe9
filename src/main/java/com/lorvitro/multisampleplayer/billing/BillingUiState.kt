/*
 * Immutable snapshot of store and sequencer purchase state, from which button and status text are
 * derived on each read; unlocked outranks pending, which outranks a known price.
 */
package com.lorvitro.multisampleplayer.billing

data class BillingUiState(
    val storeLabel: String = "Local build",
    val status: String = "Store idle",
    val sequencerUnlocked: Boolean = false,
    val sequencerPending: Boolean = false,
    val sequencerPrice: String? = null,
    val sequencerAvailable: Boolean = false,
) {
    val sequencerButtonLabel: String
        get() = when {
            sequencerUnlocked -> "SEQ"
            sequencerPending -> "Wait"
            else -> "SEQ+"
        }

    /**
     * Falls through to status only when nothing is unlocked, pending, priced or available.
     */
    val sequencerStatusText: String
        get() = when {
            sequencerUnlocked -> "Sequencer unlocked"
            sequencerPending -> "Sequencer purchase pending"
            sequencerPrice != null -> "Sequencer $sequencerPrice"
            sequencerAvailable -> "Sequencer ready to unlock"
            else -> status
        }
}
