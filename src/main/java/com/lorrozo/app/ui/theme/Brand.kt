/*
 * Holds the app's fixed colour constants in one object; Theme.kt reads them to build Material's
 * light and dark colour schemes and the matching BrandColors sets.
 */
package com.lorrozo.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Raw brand palette. */
object Brand {
    val Green = Color(0xFF0F8A5F)
    val GreenDark = Color(0xFF0B6B4A)
    val GreenContainer = Color(0xFFE6F4ED)
    val GreenBorder = Color(0xFFBFE3D2)

    val DayBg = Color(0xFFF1F4F2)
    val DaySurface = Color(0xFFFFFFFF)
    val DayBorder = Color(0xFFE0E7E3)
    val DayText = Color(0xFF0F1A16)
    val DayTextDim = Color(0xFF5E6F66)
    val DayTextMid = Color(0xFF2F4239)

    /**
     * GreenBright takes Green's place as primary and accent in the dark scheme.
     */
    val GreenBright = Color(0xFF3ECF9A)

    val NightBg = Color(0xFF0C1311)
    val NightBar = Color(0xFF0A100E)
    val NightSurface = Color(0xFF141D19)
    val NightSurfaceAlt = Color(0xFF13211B)
    val NightBorder = Color(0xFF22302A)
    val NightBorderDim = Color(0xFF24332E)
    val NightBorderGreen = Color(0xFF2B5C46)
    val NightText = Color(0xFFEAF2EE)
    val NightTextMid = Color(0xFFC6D6CE)
    val NightTextDim = Color(0xFF8CA298)

    /**
     * Amber serves both themes; Danger is the light scheme's error colour only.
     */
    val Amber = Color(0xFFE8B349)
    val AmberText = Color(0xFF8A6413)
    val AmberContainer = Color(0xFFFBEFD6)
    val Danger = Color(0xFFC0392B)
}
