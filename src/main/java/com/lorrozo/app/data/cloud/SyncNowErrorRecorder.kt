package com.lorrozo.app.data.cloud

import androidx.datastore.preferences.core.MutablePreferences

/** Side-effect edit that persists a syncNow failure message. */
internal class SyncNowErrorRecorder(private val e: Exception) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A null exception message falls back to a fixed text, so the key is always written.
        preferences[CloudRepository.Keys.LAST_ERROR] =
            e.message ?: "sync failed"
    }
}
