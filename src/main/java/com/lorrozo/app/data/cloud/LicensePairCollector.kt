package com.lorrozo.app.data.cloud

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the (license, deviceKey) pair. */
internal class LicensePairCollector(
    private val c: FlowCollector<Pair<String?, String?>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Either element is null when its key is absent. A pair is emitted for every snapshot,
        // even an unchanged one.
        c.emit(prefs[CloudRepository.Keys.LICENSE] to prefs[CloudRepository.Keys.DEVICE_KEY])
    }
}
