/*
 * Hosts the Compose UI. onCreate calls setContent, so the window shows MultiSamplePlayerApp inside
 * MultiSamplePlayerTheme.
 */
package com.lorvitro.multisampleplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MultiSamplePlayerTheme {
                // A full-size Surface gives the whole window the theme's background color beneath
                // the app content.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    MultiSamplePlayerApp()
                }
            }
        }
    }
}
