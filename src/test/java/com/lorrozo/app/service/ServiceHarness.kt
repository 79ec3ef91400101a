package com.lorrozo.app.service

import android.content.Intent
import android.net.Uri
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.LorroZoApp
import com.lorrozo.app.audio.BellPlayer
import com.lorrozo.app.data.db.PrayerSettingsEntity
import com.lorrozo.app.seedCloud
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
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

    /** Fajr-only prayer settings at [longitude], with fajr on [now]'s date. */
    fun fajr(now: LocalDateTime, longitude: Double = 0.0): Pair<PrayerSettingsEntity, LocalDateTime> =
        PrayerSettingsEntity(enabled = true, latitude = 0.0, longitude = longitude, adhanEnabledMask = 1, adhanSoundKey = "bell4")
            .let { it to service.prayerRepository.timesFor(it, now.toLocalDate())[0].dateTime }

    /**
     * Fajr-only settings at a longitude where today's fajr fell shortly before now. Around midnight
     * no such fajr exists, and a silence window would end on the next date: it waits those out.
     */
    fun pastFajr(): Pair<PrayerSettingsEntity, LocalDateTime> {
        val clock = LocalTime.now()
        if (clock.isAfter(LocalTime.of(23, 59))) Thread.sleep(Duration.between(clock, LocalTime.MAX).toMillis() + 41_000)
        else if (clock.isBefore(LocalTime.of(0, 0, 40))) Thread.sleep(Duration.between(clock, LocalTime.of(0, 0, 41)).toMillis())
        val now = LocalDateTime.now()
        return (-7200..7200).asSequence().map { fajr(now, it / 40.0) }
            .first { (_, t) -> t.toLocalDate() == now.toLocalDate() && t.isBefore(now.minusSeconds(10)) }
    }
}
