package com.lorrozo.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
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

/**
 * Makes this JVM's default trust, the device's, accept [certificate] (the cloud stand-in's), as a
 * school's tablet trusts its server: a PKCS12 trust store that holds it, named by the
 * javax.net.ssl properties. Call it before the app's first request to that server.
 */
fun trustCertificate(certificate: X509Certificate) {
    val file = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
    val password = "trust"
    val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("cloud", certificate) }
    file.outputStream().use { store.store(it, password.toCharArray()) }
    System.setProperty("javax.net.ssl.trustStore", file.path)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    System.setProperty("javax.net.ssl.trustStorePassword", password)
}
