package com.lorrozo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Extra semantic colour roles not covered by Material's ColorScheme.
 * LorroZoTheme provides the light or dark variant.
 */
data class BrandColors(
    val isDark: Boolean,
    val screenBar: Color,
    val surfaceAlt: Color,
    val border: Color,
    val borderStrong: Color,
    val textDim: Color,
    val textMid: Color,
    val onPrimaryContainer: Color,
    val amber: Color,
    val brightAccent: Color,
)
