package com.lorrozo.app.data.cloud

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the trusted clock and, when given, the licence bootstrap start. */
internal class LicenseStatusEditBlock(
    private val newTrusted: Long,
    private val bootstrap: Long?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // The trusted clock is always overwritten. A null bootstrap leaves any stored bootstrap
        // start unchanged.
        p[CloudRepository.Keys.TRUSTED_NOW] = newTrusted
        // Seed the bootstrap window only when the caller computed one.
        bootstrap?.let { seed ->
            p[CloudRepository.Keys.LICENSE_BOOTSTRAP_SINCE] = seed
        }
    }
}
