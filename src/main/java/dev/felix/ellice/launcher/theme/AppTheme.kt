/*
 * Collects the launcher's colors, corner radii and spacing values in one object, so each value is
 * defined once and read by name.
 */
package dev.felix.ellice.launcher.theme

import androidx.compose.ui.graphics.Color

object AppTheme {
    // Launcher colors
    val background = Color(0xFF08081A)
    val surfaceSolid = Color(0xFF1A1A24)
    /**
     * Each hex literal is ARGB with alpha in the top byte, so the 0x..FFFFFF values are white at
     * partial opacity.
     */
    val surfaceLight = Color(0x29FFFFFF)

    val text = Color(0xE6FFFFFF)
    val textDim = Color(0x66FFFFFF)
    val textMuted = Color(0x44FFFFFF)

    val accent = Color(0xFF6366F1)
    val accentHover = Color(0xFF818CF8)
    val accentPress = Color(0xFF4F46E5)

    val success = Color(0xFF22C55E)
    val danger = Color(0xFFEF4444)
    val warning = Color(0xFFF59E0B)

    val divider = Color(0x15FFFFFF)

    // Corner radii
    const val RadiusSm = 6f
    const val Radius = 10f

    // Spacing scale
    const val Sp1 = 2
    /**
     * Spacing steps are plain Ints, not Dp, and rise from 2 to 24.
     */
    const val Sp2 = 4
    const val Sp3 = 6
    const val Sp4 = 8
    const val Sp5 = 12
    const val Sp6 = 16
    const val Sp7 = 20
    const val Sp8 = 24
}
