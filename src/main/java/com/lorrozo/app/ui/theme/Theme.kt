/*
 * Builds the app theme from one Boolean, which defaults to the system dark setting and picks both
 * a Material ColorScheme and a BrandColors set, so the two always switch together. LorroZoTheme
 * provides the chosen BrandColors through LocalBrandColors and wraps content in MaterialTheme with
 * kioskTypography. Screens then read the standard roles from MaterialTheme.colorScheme and the
 * extra roles from LocalBrandColors.current.
 */
package com.lorrozo.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Static local: providing a new value recomposes the whole provided subtree, which suits a value
 * that only flips with the theme. Readers outside LorroZoTheme get this light set, field for
 * field equal to LightBrand; keep the two in step.
 */
val LocalBrandColors =
    staticCompositionLocalOf {
        BrandColors(
            isDark = false,
            screenBar = Brand.DaySurface,
            surfaceAlt = Brand.GreenContainer,
            border = Brand.DayBorder,
            borderStrong = Brand.GreenBorder,
            textDim = Brand.DayTextDim,
            textMid = Brand.DayTextMid,
            onPrimaryContainer = Brand.GreenDark,
            amber = Brand.Amber,
            brightAccent = Brand.Green,
        )
    }

/**
 * Light Material scheme; roles not set here keep lightColorScheme's defaults, and surfaceVariant
 * is the only hex value written inline rather than taken from Brand.
 */
private val LightColors: ColorScheme =
    lightColorScheme(
        primary = Brand.Green,
        onPrimary = Color.White,
        primaryContainer = Brand.GreenContainer,
        onPrimaryContainer = Brand.GreenDark,
        secondary = Brand.Amber,
        background = Brand.DayBg,
        onBackground = Brand.DayText,
        surface = Brand.DaySurface,
        onSurface = Brand.DayText,
        surfaceVariant = Color(0xFFF7FAF8),
        onSurfaceVariant = Brand.DayTextDim,
        error = Brand.Danger,
        onError = Color.White,
        outline = Brand.DayBorder,
    )

/**
 * Dark scheme: GreenBright replaces Green as primary, and surfaceVariant reuses NightBorder;
 * onPrimary, error and onError are given inline, not from Brand.
 */
private val DarkColors: ColorScheme =
    darkColorScheme(
        primary = Brand.GreenBright,
        onPrimary = Color(0xFF06120D),
        primaryContainer = Brand.NightSurfaceAlt,
        onPrimaryContainer = Brand.GreenBright,
        secondary = Brand.Amber,
        background = Brand.NightBg,
        onBackground = Brand.NightText,
        surface = Brand.NightSurface,
        onSurface = Brand.NightText,
        surfaceVariant = Brand.NightBorder,
        onSurfaceVariant = Brand.NightTextDim,
        error = Color(0xFFE5817A),
        onError = Color(0xFF2A0E0B),
        outline = Brand.NightBorderDim,
    )

/**
 * Light set: surfaceAlt and borderStrong reuse the green container and border colours, and
 * brightAccent is plain Green.
 */
private val LightBrand =
    BrandColors(
        isDark = false,
        screenBar = Brand.DaySurface,
        surfaceAlt = Brand.GreenContainer,
        border = Brand.DayBorder,
        borderStrong = Brand.GreenBorder,
        textDim = Brand.DayTextDim,
        textMid = Brand.DayTextMid,
        onPrimaryContainer = Brand.GreenDark,
        amber = Brand.Amber,
        brightAccent = Brand.Green,
    )

/**
 * Dark set: amber is the only role equal to its light value, and both onPrimaryContainer and
 * brightAccent use GreenBright, matching the dark scheme's primary.
 */
private val DarkBrand =
    BrandColors(
        isDark = true,
        screenBar = Brand.NightBar,
        surfaceAlt = Brand.NightSurfaceAlt,
        border = Brand.NightBorder,
        borderStrong = Brand.NightBorderGreen,
        textDim = Brand.NightTextDim,
        textMid = Brand.NightTextMid,
        onPrimaryContainer = Brand.GreenBright,
        amber = Brand.Amber,
        brightAccent = Brand.GreenBright,
    )

@Composable
fun LorroZoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The provider sits outside MaterialTheme so content sees both the brand set and the colour
    // scheme, and both choices test the same darkTheme value.
    CompositionLocalProvider(
        LocalBrandColors provides if (darkTheme) DarkBrand else LightBrand,
    ) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = kioskTypography,
            content = content,
        )
    }
}
