package com.lorvitro.multisampleplayer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.lorvitro.multisampleplayer.stubs.StandInAudioEngine
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun starts() {
        rule.waitForIdle()
        assertTrue(StandInAudioEngine.isStarted())
    }
}
