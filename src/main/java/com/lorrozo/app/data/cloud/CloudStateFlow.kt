package com.lorrozo.app.data.cloud

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow of [CloudState] mapped from the preferences flow. */
class CloudStateFlow(
    private val source: Flow<Preferences>,
) : Flow<CloudState> {
    override suspend fun collect(c: FlowCollector<CloudState>) {
        // One CloudState per preferences snapshot, for as long as the source keeps emitting.
        source.collect(CloudStateCollector(c))
    }
}
