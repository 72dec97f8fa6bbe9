package com.lorvitro.multisampleplayer.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lorvitro.multisampleplayer.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Stand-in for the device that hosts the app: starts MainActivity under Robolectric with the
 * stand-in engine and document storage, answers the folder picker with the folder named by
 * -Dfolder=..., then saves the screen as target/app-start.png and prints its texts.
 * Run by name only: mvn -B test -Dtest=AppStart [-Dfolder=/path/to/instrument]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val folder = System.getProperty("folder")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        if (folder != null) {
            LocalDocuments.install(folder.parentFile)
            rule.onNodeWithText("Load New Folder").performScrollTo().performClick()
            val picker = shadowOf(rule.activity).nextStartedActivityForResult
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(LocalDocuments.treeUri(folder)))
            rule.waitUntil(30_000) {
                rule.onAllNodes(hasText("Loading instrument...")).fetchSemanticsNodes().isEmpty()
            }
        }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/app-start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: $png")
        printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("screen: $it") }
        node.children.forEach(::printTexts)
    }
}
