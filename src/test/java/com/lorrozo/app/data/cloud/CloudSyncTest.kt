/*
 * Runs CloudRepository.syncNow against a MockWebServer that answers with queued JSON bodies, then
 * reads the database and the repository's state to see what the sync applied. One test walks three
 * replies in turn. The first is a full config with devices, the second a reply with no config and
 * an empty device list, and the third a 401 refusal.
 */
package com.lorrozo.app.data.cloud

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.BuildConfig
import com.lorrozo.app.announce.AnnouncementQueue
import com.lorrozo.app.audio.SoundKeyResolver
import com.lorrozo.app.data.SoundRepository
import com.lorrozo.app.data.db.TuyaDeviceEntity
import com.lorrozo.app.di.AppModule
import com.lorrozo.app.seedCloud
import com.lorrozo.app.service.TuyaController
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Builds the repository as its @Inject constructor is wired (the database from [AppModule]). */
fun cloudRepository(context: Application, db: com.lorrozo.app.data.db.AppDatabase) = CloudRepository(
    context, CloudApi(), db, db.executionLogDao(), db.tuyaDeviceDao(), TuyaController(context, db.tuyaDeviceDao()),
    SoundKeyResolver(context, SoundRepository(context, db.soundAssetDao())), AnnouncementQueue(),
)

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppModule.provideDatabase(context)
    // Bound to loopback on port 0, so a free port is taken; its URL becomes the server_url.
    private val server = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }

    @After fun close() { server.shutdown(); db.close() }

    // Responses are served in the order they were queued, one per syncNow call.
    private fun reply(body: String) = server.enqueue(MockResponse().setBody(body))

    @Test fun syncAppliesTheReceivedConfig() = runBlocking {
        seedCloud(context, "device_key" to "dev-1", "server_url" to server.url("/").toString())
        val repository = cloudRepository(context, db)
        // A mirror row that the server does not list. The sync must drop it, so that only t1 is
        // left.
        db.tuyaDeviceDao().upsertAll(listOf(TuyaDeviceEntity(id = "gone", name = "قديم", category = "light",
            tuyaDeviceId = "g", localKey = "k")))
        val host = server.hostName
        // The reply names section s2, so the s1 schedule must not appear. The event's values are
        // out of range and its soundKey is empty, which the section's defaultSoundKey, bell3,
        // fills in.
        reply("""{"schoolName":"مدرسة النور","sectionId":"s2",
            "config":{"version":7,"payload":{"sections":[
              {"id":"s1","name":"بنين","schedules":[{"name":"لا","events":[]}]},
              {"id":"s2","name":"بنات","defaultSoundKey":"bell3",
               "prayer":{"enabled":true,"latitude":24.7,"longitude":46.7,"adhanMask":5,"silenceAfterMin":15},
               "schedules":[{"name":"أ","events":[]},{"name":"ب","isActive":true,"events":[
                 {"name":"حصة 1","startMinuteOfDay":1500,"daysOfWeek":255,"volume":1.5,"soundKey":""}]}]}]}},
            "tuyaDevices":[{"id":"t1","name":"إضاءة","category":"light","tuya_device_id":"abc","local_key":"lk",
              "ip":"$host","dp_map":{"1":"switch"}}]}""")
        repository.syncNow()

        // The first recorded request is the sync's. It carries the device key in a header and the
        // app version in its JSON body.
        val request = server.takeRequest()
        assertEquals("dev-1", request.getHeader("x-device-key"))
        assertEquals(BuildConfig.VERSION_NAME, JSONObject(request.body.readUtf8()).getString("appVersion"))
        // Only the device's section is applied; its active schedule is the active one.
        val schedules = db.scheduleDao().observeAll().first()
        assertEquals(setOf("أ", "ب"), schedules.map { it.name }.toSet())
        val active = db.scheduleDao().getActive()!!
        assertEquals("ب", active.name)
        val e = db.eventDao().getBySchedule(active.id).single()
        // 1500 becomes 1439, 255 becomes 0x7F, 1.5 becomes 1, and the empty sound key becomes
        // bell3.
        assertEquals(listOf(1439, 0x7F, 1f, "bell3"), listOf(e.startMinuteOfDay, e.daysOfWeek, e.volume, e.soundKey))
        val prayer = db.prayerSettingsDao().get()!!
        assertEquals(listOf(true, 24.7, 5, 15), listOf(prayer.enabled, prayer.latitude, prayer.adhanEnabledMask, prayer.silenceAfterMin))
        val mirror = db.tuyaDeviceDao().observeAll().first().single()
        // The dp_map object is stored as its JSON text, and ip is stored as the server's host
        // name.
        assertEquals(listOf("t1", "abc", host, """{"1":"switch"}"""), listOf(mirror.id, mirror.tuyaDeviceId, mirror.ip, mirror.dpMap))
        val state = repository.state.first()
        // lastError is null after a sync that succeeded.
        assertEquals(listOf<Any?>(7, "بنات", "مدرسة النور", null), listOf(state.configVersion, state.sectionName, state.schoolName, state.lastError))

        // No new config keeps the schedules; an empty device list empties the mirror.
        reply("""{"schoolName":"مدرسة النور","sectionId":"s2","tuyaDevices":[]}""")
        repository.syncNow()
        assertEquals("ب", db.scheduleDao().getActive()?.name)
        assertEquals(0, db.tuyaDeviceDao().observeAll().first().size)

        // A refused sync keeps its error for the screen.
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"device revoked"}"""))
        // The refused call may throw. Only the error kept in the state is checked.
        runCatching { repository.syncNow() }
        // The message is the error field of the response body.
        assertEquals("device revoked", repository.state.first().lastError)
    }
}
