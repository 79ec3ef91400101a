package com.lorrozo.app.data.cloud

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the identity returned by an activation into the cloud preferences. */
internal class ActivateEditBlock(
    private val serverUrl: String,
    private val result: ActivationResult,
    private val repository: CloudRepository,
) : suspend (MutablePreferences) -> Unit {
    /**
     * The trimmed URL is stored. Absent schoolId or subscriptionUntil leave any earlier stored
     * value in place.
     */
    override suspend fun invoke(p: MutablePreferences) {
        p[CloudRepository.Keys.SERVER_URL] = serverUrl.trim()
        p[CloudRepository.Keys.DEVICE_KEY] = result.deviceKey
        result.schoolId?.let { p[CloudRepository.Keys.SCHOOL_ID] = it }
        p[CloudRepository.Keys.SCHOOL_NAME] = result.schoolName
        p[CloudRepository.Keys.PLAN] = result.plan
        result.subscriptionUntil?.let { p[CloudRepository.Keys.SUBSCRIPTION_UNTIL] = it }
        // A freshly activated device has no cloud config yet.
        p[CloudRepository.Keys.CONFIG_VERSION] = 0
        p.remove(CloudRepository.Keys.LAST_ERROR)
        // A fresh activation clears any previous identity's token, restarts the
        // licence bootstrap window and forgets the previous sound fetch time.
        p.remove(CloudRepository.Keys.LICENSE)
        p.remove(CloudRepository.Keys.LICENSE_BOOTSTRAP_SINCE)
        p.remove(CloudRepository.Keys.LAST_SOUNDS_AT)
        // Runs after the removals above, so whatever it writes for this activation is not cleared
        // by them.
        repository.storeLicense(p, result.license)
    }
}
