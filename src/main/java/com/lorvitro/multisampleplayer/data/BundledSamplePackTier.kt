package com.lorvitro.multisampleplayer.data

/**
 * Deluxe is the only tier for which requiresDeluxe is true.
 */
enum class BundledSamplePackTier {
    Base,
    Deluxe,
}
