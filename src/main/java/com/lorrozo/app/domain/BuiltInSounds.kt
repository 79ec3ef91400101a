/*
 * A fixed catalogue of five bundled raw-resource sounds, with lookup by key.
 */
package com.lorrozo.app.domain

import com.lorrozo.app.R

object BuiltInSounds {
    val all: List<BuiltInSound> = listOf(
        BuiltInSound("bell1", "جرس كهربائي", R.raw.bell1),
        BuiltInSound("bell2", "جرس برونزي", R.raw.bell2),
        BuiltInSound("bell3", "لحن ترحيبي", R.raw.bell3),
        BuiltInSound("bell4", "دينغ دونغ", R.raw.bell4),
        BuiltInSound("bell5", "غونغ هادئ", R.raw.bell5)
    )

    /**
     * An unknown key such as "bell9" falls back to bell1, so the result is never null.
     */
    fun byKey(key: String): BuiltInSound = all.firstOrNull { it.key == key } ?: all.first()
}
