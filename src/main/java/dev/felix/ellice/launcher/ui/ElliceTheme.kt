package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import dev.felix.ellice.launcher.theme.E9yysvhxaowm

/** Material3 dark theme in the launcher's colours. */
@Composable
fun ElliceTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = E9yysvhxaowm.accent,
            onPrimary = Color.White,
            secondary = E9yysvhxaowm.accentHover,
            background = E9yysvhxaowm.background,
            onBackground = E9yysvhxaowm.text,
            surface = E9yysvhxaowm.surfaceSolid,
            onSurface = E9yysvhxaowm.text,
            onSurfaceVariant = E9yysvhxaowm.textDim,
            outline = E9yysvhxaowm.textMuted,
            error = E9yysvhxaowm.danger,
        ),
        content = content,
    )
}

/** The window's background layer, under all other content. */
@Composable
fun Backdrop(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(E9yysvhxaowm.background)) { content() }
}
