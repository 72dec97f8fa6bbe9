package com.lorvitro.multisampleplayer

import com.lorvitro.multisampleplayer.data.BundledSamplePack
import com.lorvitro.multisampleplayer.data.BundledSamplePackInstaller

/**
 * Suspends until the installer finishes and returns its result unchanged.
 */
private suspend fun installBundledPack(
    installer: BundledSamplePackInstaller,
    pack: BundledSamplePack
) = installer.install(pack)
