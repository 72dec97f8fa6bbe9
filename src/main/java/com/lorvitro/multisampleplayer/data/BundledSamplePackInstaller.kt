/*
 * Copies a bundled sample pack from app assets into a folder under app storage, returning that
 * folder. An earlier copy is reused when its marker file names the same asset path and .wav files
 * remain. Otherwise install rebuilds the folder, and copyAssetTree walks the asset tree
 * recursively.
 */
package com.lorvitro.multisampleplayer.data

import android.content.Context
import android.content.res.AssetManager
import java.io.File
import java.io.FileOutputStream

class BundledSamplePackInstaller(
    private val context: Context,
) {
    private val assets: AssetManager = context.assets

    fun install(pack: BundledSamplePack): File {
        val root = File(context.filesDir, "bundled_sample_packs")
        val target = File(root, pack.installDirectory)
        val marker = File(target, ".msp_pack_source")
        val expectedMarker = pack.assetPath
        // Counts only .wav files directly in the folder, not in subfolders; a missing folder makes
        // listFiles return null, giving 0.
        val wavFiles = target.listFiles()?.count { it.isFile && it.name.endsWith(".wav", ignoreCase = true) } ?: 0
        // Reuse the installed copy when it came from the same asset path and still holds samples
        if (marker.exists() && marker.readText() == expectedMarker && wavFiles > 0) {
            return target
        }
        // Clears stale or partial contents so files dropped from the asset no longer linger.
        target.deleteRecursively()
        target.mkdirs()
        copyAssetTree(pack.assetPath, target)
        // Written last, so a copy that fails earlier leaves no marker and is redone next time.
        marker.writeText(expectedMarker)
        return target
    }

    private fun copyAssetTree(assetPath: String, target: File) {
        val children = assets.list(assetPath).orEmpty().sorted()
        // An asset path without children is treated as a file
        if (children.isEmpty()) {
            target.parentFile?.mkdirs()
            assets.open(assetPath).use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
            return
        }

        target.mkdirs()
        children.forEach { child ->
            copyAssetTree("$assetPath/$child", File(target, child))
        }
    }
}
