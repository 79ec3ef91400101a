package com.lorrozo.app.data.cloud

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Side-effect edit for [CloudRepository.unlink]: capture the cached trusted-clock
 * anchor, wipe every cloud key, then re-seed the anchor.
 */
internal class UnlinkClearer : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Read before clear() wipes it. If no anchor was cached, none is re-seeded after the wipe.
        val trustedNow = preferences[CloudRepository.Keys.TRUSTED_NOW]
        preferences.clear()
        trustedNow?.let { preferences[CloudRepository.Keys.TRUSTED_NOW] = it }
    }
}
