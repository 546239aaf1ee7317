package com.valdeno.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val ValdeNoColors = darkColorScheme(
    primary = Color(0xFF38BDF8),
    onPrimary = Color(0xFF0F172A),
    secondary = Color(0xFF34D399),
    onSecondary = Color(0xFF0F172A),
    error = Color(0xFFF87171),
    background = Color(0xFF0F172A),
    onBackground = Color(0xFFE2E8F0),
    surface = Color(0xFF0F172A),
    onSurface = Color(0xFFE2E8F0),
    surfaceVariant = Color(0xFF1E293B),
    onSurfaceVariant = Color(0xFFCBD5E1),
)

/** Dark Material 3 theme around the slate surface MainActivity draws. */
@Composable
fun ValdeNoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ValdeNoColors, content = content)
}
