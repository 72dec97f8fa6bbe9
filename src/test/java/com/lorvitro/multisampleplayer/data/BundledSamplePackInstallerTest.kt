/*
 * Installs the first built-in pack from the app's assets into a folder. It then checks that a
 * second install returns that same folder without recopying it.
 */
package com.lorvitro.multisampleplayer.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundledSamplePackInstallerTest {
    @Test
    fun installsFromAssetsThenReusesTheCopy() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val pack = BuiltInSamplePacks.first()
        val installer = BundledSamplePackInstaller(context)

        val folder = installer.install(pack)
        // Only .wav names are compared, so other files in the folder do not affect the check.
        assertEquals(context.assets.list(pack.assetPath)!!.sorted(), folder.list()!!.filter { it.endsWith(".wav") }.sorted())
        // A reinstall would wipe the folder, so a file of ours surviving shows the copy was reused.
        File(folder, "kept.txt").writeText("x")
        // The same folder comes back for the same pack.
        assertEquals(folder, installer.install(pack))
        assertTrue(File(folder, "kept.txt").exists())
    }
}
