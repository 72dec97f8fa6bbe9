package com.lorvitro.multisampleplayer

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.lorvitro.multisampleplayer.stubs.StandInAudioEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun opensOnTheDashboardWithTheEngineStarted() {
        rule.onNodeWithText("Multi-Sample Player").assertExists()
        rule.onNodeWithText("No instrument loaded").assertExists()
        assertTrue(StandInAudioEngine.isStarted())
    }

    @Test
    fun aBasePackLoadsIntoTheEngineAndKeysShows() {
        click("AM Keys Lite")
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Built-in packs")).fetchSemanticsNodes().isEmpty() }
        assertEquals(3, StandInAudioEngine.loadedSampleCount())
    }

    @Test
    fun deluxePackIsRefusedWhileLocked() {
        click("Cartridge Drums")
        waitForText("Cartridge Drums is a Deluxe pack", substring = true)
        rule.onNodeWithText("No instrument loaded").assertExists()
    }

    @Test
    fun slidersReachTheEngine() {
        rule.onNodeWithTag("Volume").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        rule.onNodeWithTag("Release").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(600f) }
        rule.waitForIdle()
        assertEquals(0.5f, StandInAudioEngine.masterVolume(), 0.01f)
        assertEquals(600f, StandInAudioEngine.releaseMs(), 1f)
    }
}
