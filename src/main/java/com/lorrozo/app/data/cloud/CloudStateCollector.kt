package com.lorrozo.app.data.cloud

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to a [CloudState]. */
internal class CloudStateCollector(
    private val c: FlowCollector<CloudState>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing keys fall back to "" or 0. subscriptionUntil and lastError stay null. Linked
        // is false for an absent or empty device key.
        c.emit(CloudState(
            serverUrl = value[CloudRepository.Keys.SERVER_URL] ?: "",
            linked = !value[CloudRepository.Keys.DEVICE_KEY].isNullOrEmpty(),
            schoolName = value[CloudRepository.Keys.SCHOOL_NAME] ?: "",
            plan = value[CloudRepository.Keys.PLAN] ?: "",
            subscriptionUntil = value[CloudRepository.Keys.SUBSCRIPTION_UNTIL],
            configVersion = value[CloudRepository.Keys.CONFIG_VERSION] ?: 0,
            lastSyncAt = value[CloudRepository.Keys.LAST_SYNC_AT] ?: 0L,
            lastError = value[CloudRepository.Keys.LAST_ERROR],
            sectionName = value[CloudRepository.Keys.SECTION_NAME] ?: "",
        ))
    }
}
