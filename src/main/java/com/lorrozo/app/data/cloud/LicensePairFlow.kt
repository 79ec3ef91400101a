package com.lorrozo.app.data.cloud

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow of (license, deviceKey) pairs mapped from the preferences flow. */
class LicensePairFlow(
    private val source: Flow<Preferences>,
) : Flow<Pair<String?, String?>> {
    override suspend fun collect(c: FlowCollector<Pair<String?, String?>>) {
        // Nothing filters duplicates here, so identical consecutive pairs reach the collector.
        source.collect(LicensePairCollector(c))
    }
}
