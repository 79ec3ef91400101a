package com.lorrozo.app

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

/**
 * Seeds the app's "cloud" DataStore before the app first reads it: a device key and no licence
 * token (the code's own 14-day grace), plus any other string entries (e.g. "server_url").
 * The store is closed again so the app's own instance can open the file.
 */
fun seedCloud(context: Context, vararg entries: Pair<String, String> = arrayOf("device_key" to "test-device-key")) = runBlocking {
    val job = Job()
    val store = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) {
        context.preferencesDataStoreFile("cloud")
    }
    store.edit { p -> entries.forEach { (k, v) -> p[stringPreferencesKey(k)] = v } }
    job.cancel()
    job.join()
}
