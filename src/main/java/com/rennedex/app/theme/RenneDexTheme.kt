/*
 * The app's Material 3 theme: a dark colour scheme, so the white text that the screens draw on
 * their 0xFF1A2332 cards reads on every surface.
 */
package com.rennedex.app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColors = darkColorScheme(
    primary = Color(0xFF4FC3F7),
    onPrimary = Color(0xFF0B1220),
    secondary = Color(0xFF81C784),
    background = Color(0xFF0F1722),
    onBackground = Color.White,
    surface = Color(0xFF0F1722),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF1A2332),
    onSurfaceVariant = Color(0xFFB0BEC5),
    error = Color(0xFFEF5350)
)

@Composable
fun RenneDexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
