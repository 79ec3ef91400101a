package com.lorrozo.app.service

import android.content.Intent
import android.net.Uri
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.LorroZoApp
import com.lorrozo.app.audio.BellPlayer
import com.lorrozo.app.data.db.PrayerSettingsEntity
import com.lorrozo.app.seedCloud
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * The scheduler service as Android runs it: LorroZoApp from the manifest, the service built by
 * Robolectric and injected by the app's Hilt component, behind the licence gate in its grace
 * period (a device key, no token). Intents reach it through onStartCommand.
 */
class ServiceHarness(seed: Boolean = true) {
    val app: LorroZoApp = ApplicationProvider.getApplicationContext()
    init { if (seed) seedCloud(app) }
    private val controller = Robolectric.buildService(SchedulerService::class.java).create()
    val service: SchedulerService = controller.get()
    private var startId = 0

    fun send(action: String, extras: Intent.() -> Unit = {}) =
        deliver(Intent(app, SchedulerService::class.java).setAction(action).apply(extras))

    fun deliver(intent: Intent) { controller.withIntent(intent).startCommand(0, ++startId) }

    /** What the bell player was last given to play. */
    fun playedUri(): Uri? = (BellPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }
        .get(service.bellPlayer) as ExoPlayer?)?.currentMediaItem?.localConfiguration?.uri
    fun rawUri(id: Int): Uri = Uri.parse("android.resource://${app.packageName}/$id")

    /** Runs the main looper (the service's lifecycleScope) until [done], within 20 s. */
    fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * Destroys the service and lets its cancelled coroutines finish, so none is left holding the
     * app's DataStores (process-wide singletons) when the next test seeds them.
     */
    fun close() {
        controller.destroy()
        repeat(25) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    /** Runs [block] on IO while the main looper keeps turning (the service's coroutines share the DataStores). */
    fun <T> offMain(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        awaitUntil { job.isCompleted }
        return runBlocking { job.await() }
    }

    /** Fajr-only prayer settings at a longitude where today's fajr fell before now (minus 2 min). */
    fun pastFajr(now: LocalDateTime): Pair<PrayerSettingsEntity, LocalDateTime> = (-180..180).asSequence()
        .map { PrayerSettingsEntity(enabled = true, latitude = 0.0, longitude = it.toDouble(), adhanEnabledMask = 1, adhanSoundKey = "bell4") }
        .map { it to service.prayerRepository.timesFor(it, now.toLocalDate())[0].dateTime }
        .first { (_, t) -> t.toLocalDate() == now.toLocalDate() && t.isBefore(now.minusMinutes(2)) }
}
