/*
 * Wraps launcher UI in a Material3 dark colour scheme built from AppTheme colours, and gives
 * screens a full-size painted background to sit on. Content passed to ElliceTheme reads these
 * colours through MaterialTheme, while Backdrop only paints AppTheme.background behind its
 * content.
 */
package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import dev.felix.ellice.launcher.theme.AppTheme

/** Material3 dark theme in the launcher's colours. */
@Composable
fun ElliceTheme(content: @Composable () -> Unit) {
    // Colour roles not set here, such as tertiary, keep the darkColorScheme defaults, so
    // components that use them do not take the launcher colours.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AppTheme.accent,
            onPrimary = Color.White,
            secondary = AppTheme.accentHover,
            background = AppTheme.background,
            onBackground = AppTheme.text,
            surface = AppTheme.surfaceSolid,
            onSurface = AppTheme.text,
            onSurfaceVariant = AppTheme.textDim,
            outline = AppTheme.textMuted,
            error = AppTheme.danger,
        ),
        content = content,
    )
}

/** The window's background layer, under all other content. */
@Composable
fun Backdrop(content: @Composable () -> Unit) {
    // fillMaxSize makes the background cover the whole parent even when the content is smaller.
    Box(Modifier.fillMaxSize().background(AppTheme.background)) { content() }
}
