/*
 * Holds the app's shared colours, the dark Material colour scheme built from them, and a backdrop
 * canvas; screens wrap their content in MultiSamplePlayerTheme.
 */
package com.lorvitro.multisampleplayer

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

val Charcoal = Color(0xFF1A1B20)
val Amber = Color(0xFFF2A63B)
val Cyan = Color(0xFF38D6E8)
val TextMuted = Color(0xFF9A9CA6)

/**
 * Amber drives primary and Cyan drives secondary, so Material components use the same accents as
 * the custom drawing.
 */
private val MultiSamplePlayerColors = darkColorScheme(
    primary = Amber,
    onPrimary = Color(0xFF16120A),
    secondary = Cyan,
    onSecondary = Color(0xFF071417),
    background = Color(0xFF101114),
    onBackground = Color(0xFFECEDF2),
    surface = Charcoal,
    onSurface = Color(0xFFECEDF2),
    surfaceVariant = Color(0xFF2A2C33),
    onSurfaceVariant = TextMuted,
)

@Composable
fun MultiSamplePlayerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MultiSamplePlayerColors, content = content)
}

/**
 * Placeholder backdrop: a soft amber disc on the Dashboard, a dimmer cyan one elsewhere.
 */
@Composable
fun MultiSamplePlayerBackdrop(modifier: Modifier, dashboard: Boolean) {
    Canvas(modifier) {
        val color = if (dashboard) Amber.copy(alpha = 0.10f) else Cyan.copy(alpha = 0.05f)
        // The radius is 45% of the smaller side, centred at 80% of the width and 20% of the
        // height. A 1000×500 canvas gets radius 225 at (800, 100).
        drawCircle(color, radius = size.minDimension * 0.45f, center = Offset(size.width * 0.8f, size.height * 0.2f))
    }
}
