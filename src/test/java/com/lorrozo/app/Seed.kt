package com.lorrozo.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/**
 * Seeds the app's "cloud" DataStore: a device key and no licence token (the code's own 14-day
 * grace), plus any other string entries (e.g. "server_url"). The app's store is a process-wide
 * singleton that outlives one test's Application (Robolectric keeps statics between tests), so the
 * entries go through that very instance, cleared first, as a fresh install would have it. The main
 * looper keeps turning meanwhile: an edit a running coroutine started there must finish first.
 */
fun seedCloud(context: Context, vararg entries: Pair<String, String> = arrayOf("device_key" to "test-device-key")) {
    @Suppress("UNCHECKED_CAST")
    val store = Class.forName("com.lorrozo.app.data.cloud.CloudRepositoryKt")
        .getDeclaredMethod("getCloudStore", Context::class.java).apply { isAccessible = true }
        .invoke(null, context) as DataStore<Preferences>
    val job = CoroutineScope(Dispatchers.IO).async { store.edit { p -> p.clear(); entries.forEach { (k, v) -> p[stringPreferencesKey(k)] = v } } }
    while (!job.isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
    runBlocking { job.await() }
}
