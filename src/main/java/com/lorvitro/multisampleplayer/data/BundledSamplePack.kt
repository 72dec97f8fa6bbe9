/*
 * Describes a sample pack shipped in assets, its install folder, and whether its tier is deluxe.
 */
package com.lorvitro.multisampleplayer.data

data class BundledSamplePack(
    val displayName: String,
    val shortLabel: String,
    val description: String,
    val assetPath: String,
    val installDirectory: String,
    val tier: BundledSamplePackTier,
) {
    val requiresDeluxe: Boolean
        get() = tier == BundledSamplePackTier.Deluxe
}
