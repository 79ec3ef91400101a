package com.lorrozo.app.data

/**
 * Sound category identifiers.
 */
object SoundCategories {
    /**
     * Values are compared as plain strings, so renaming one changes which existing values match.
     */
    const val BELL = "BELL"
    const val ANTHEM = "ANTHEM"
    const val QURAN = "QURAN"
    const val ATHKAR = "ATHKAR"
    const val ANNOUNCEMENT = "ANNOUNCEMENT"
    const val OTHER = "OTHER"

    /** All known categories, in a stable order. */
    val all = listOf(BELL, ANTHEM, QURAN, ATHKAR, ANNOUNCEMENT, OTHER)
}
