package com.lorrozo.app.data.cloud

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to a [CloudState]. */
internal class CloudStateCollector(
    private val c: FlowCollector<CloudState>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        // Missing keys fall back to "" or 0. subscriptionUntil and lastError stay null. Activated
        // is false for an absent or empty device key.
        c.emit(CloudState(
            serverUrl = p[CloudRepository.Keys.SERVER_URL] ?: "",
            linked = !p[CloudRepository.Keys.DEVICE_KEY].isNullOrEmpty(),
            schoolName = p[CloudRepository.Keys.SCHOOL_NAME] ?: "",
            plan = p[CloudRepository.Keys.PLAN] ?: "",
            subscriptionUntil = p[CloudRepository.Keys.SUBSCRIPTION_UNTIL],
            configVersion = p[CloudRepository.Keys.CONFIG_VERSION] ?: 0,
            lastSyncAt = p[CloudRepository.Keys.LAST_SYNC_AT] ?: 0L,
            lastError = p[CloudRepository.Keys.LAST_ERROR],
            sectionName = p[CloudRepository.Keys.SECTION_NAME] ?: "",
        ))
    }
}
