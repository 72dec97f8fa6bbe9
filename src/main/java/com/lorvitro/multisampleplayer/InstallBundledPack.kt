/*
 * Suspending pass-through that hands the given bundled pack to the installer's install and returns
 * its result unchanged.
 */
package com.lorvitro.multisampleplayer

import com.lorvitro.multisampleplayer.data.BundledSamplePack
import com.lorvitro.multisampleplayer.data.BundledSamplePackInstaller

suspend fun installBundledPack(
    installer: BundledSamplePackInstaller,
    pack: BundledSamplePack
) = installer.install(pack)
