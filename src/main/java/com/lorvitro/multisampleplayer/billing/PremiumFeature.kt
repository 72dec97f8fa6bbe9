/*
 * Ties each premium feature to its store product id and display name.
 */
package com.lorvitro.multisampleplayer.billing

enum class PremiumFeature(
    val productId: String,
    val displayName: String,
) {
    BasicSequencer(productId = "basic_sequencer_unlock", displayName = "Deluxe Sequencer");

    companion object {
        /**
         * Linear search over entries; unknown ids give null.
         */
        fun fromProductId(productId: String): PremiumFeature? {
            return entries.firstOrNull { it.productId == productId }
        }
    }
}
