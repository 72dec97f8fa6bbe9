/*
 * Lists the sample packs built into the app in a fixed order: two base packs followed by three
 * deluxe packs. Each entry's assetPath is the asset folder the installer copies. Its
 * installDirectory names the folder that copy lands in, under bundled_sample_packs in app storage.
 */
package com.lorvitro.multisampleplayer.data

/**
 * Each pack needs its own installDirectory, since the installer deletes and rewrites that folder.
 * Otherwise two packs would keep replacing each other's files. Asset folder names use underscores,
 * while install names use spaces.
 */
val BuiltInSamplePacks: List<BundledSamplePack> = listOf(
    BundledSamplePack(
        displayName = "Cartridge Sine Synth",
        shortLabel = "Sine",
        description = "Bright dusty sine keys",
        assetPath = "starter_packs/base/Cartridge_Sine_Synth",
        installDirectory = "Cartridge Sine Synth",
        tier = BundledSamplePackTier.Base,
    ),
    BundledSamplePack(
        displayName = "AM Keys Lite",
        shortLabel = "AM",
        description = "Piano-like starter keys",
        assetPath = "starter_packs/base/AM_Keys_Lite",
        installDirectory = "AM Keys Lite",
        tier = BundledSamplePackTier.Base,
    ),
    BundledSamplePack(
        displayName = "Cartridge Keys",
        shortLabel = "Keys+",
        description = "Deluxe cartridge melody pack",
        assetPath = "starter_packs/deluxe/Cartridge_Keys",
        installDirectory = "Cartridge Keys",
        tier = BundledSamplePackTier.Deluxe,
    ),
    BundledSamplePack(
        displayName = "Cartridge Drums",
        shortLabel = "Drums+",
        description = "Deluxe 16-pad drum kit",
        assetPath = "starter_packs/deluxe/Cartridge_Drums",
        installDirectory = "Cartridge Drums",
        tier = BundledSamplePackTier.Deluxe,
    ),
    BundledSamplePack(
        displayName = "Dust Cartridge Keys",
        shortLabel = "Dust+",
        description = "Deluxe dusty keys texture",
        assetPath = "starter_packs/deluxe/Dust_Cartridge_Keys",
        installDirectory = "Dust Cartridge Keys",
        tier = BundledSamplePackTier.Deluxe,
    ),
)
