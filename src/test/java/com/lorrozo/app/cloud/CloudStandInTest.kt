package com.lorrozo.app.cloud

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.BuildConfig
import com.lorrozo.app.LorroZoApp
import com.lorrozo.app.seedCloud
import com.lorrozo.app.service.SchedulerService
import com.lorrozo.app.ui.MainActivity
import java.io.File
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.CloudServerStub
import stubs.TuyaDeviceStub

/**
 * The cloud jobs against the stand-ins in stubs/, beginning behind the licence gate: the cloud
 * DataStore holds a device key and no token (the code's own grace), and the service is started
 * with the intent the app sent.
 */
@RunWith(RobolectricTestRunner::class)
class CloudStandInTest {
    private val app = ApplicationProvider.getApplicationContext<LorroZoApp>()
    private val host = InetAddress.getLoopbackAddress()
    private val stops = mutableListOf<() -> Unit>()

    @After fun stopAll() = stops.asReversed().forEach { it() }

    /** A cloud stand-in started with [answer] as its JSON file; the device is linked to it. */
    private fun cloud(answer: JSONObject): CloudServerStub {
        val file = File.createTempFile("cloud", ".json").apply { writeText(answer.put("schoolName", "مدرسة النور").toString()) }
        val stub = CloudServerStub(file)
        val url = stub.start(host)
        stops += { stub.close() }
        seedCloud(app, "device_key" to "device-key-1", "server_url" to url, "school_id" to "school-1")
        return stub
    }

    private fun startService(): SchedulerService {
        val controller = Robolectric.buildService(SchedulerService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        stops += { controller.destroy() }
        return controller.get()
    }

    /** Runs the main looper (moving its clock by [advanceMs] a step) until [done]. */
    private fun awaitUntil(advanceMs: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(advanceMs, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    @Test fun wakeMessageFromTheCloudRunsASync() {
        val cloud = cloud(JSONObject())
        startService()
        // The socket opens after the first sync; the periodic poll is 25 s of looper time away.
        awaitUntil { cloud.syncCount > 0 && cloud.wake() > 0 }
        val before = cloud.syncCount
        awaitUntil { cloud.syncCount > before }
    }

    @Test fun newerBuildIsDownloadedAndTheInstallerStartedFromTheActivity() {
        val apk = File.createTempFile("build", ".apk").apply { writeBytes(Random.nextBytes(4096)) }
        cloud(JSONObject().put("update", JSONObject().put("versionCode", BuildConfig.VERSION_CODE + 1).put("apk", apk.path)))
        startService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var install: Intent? = null
        awaitUntil {
            install = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_INSTALL_PACKAGE }
            install != null
        }
        val uri = install!!.data!!
        assertEquals("content://com.lorrozo.app.fileprovider/updates/update-${BuildConfig.VERSION_CODE + 1}.apk", uri.toString())
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test fun commandsFromTheCloudAreCarriedOutAndTheirResultsReachIt() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("ar"))
        val key = "0123456789abcdef"
        val lamp = TuyaDeviceStub(key, mapOf("1" to false)).start(host)
        stops += { lamp.close() }
        fun cmd(id: Int, type: String, vararg p: Pair<String, String>) =
            JSONObject().put("id", id).put("type", type).put("payload", JSONObject(p.toMap()))
        val cloud = cloud(JSONObject()
            .put("tuyaDevices", JSONArray().put(JSONObject().put("id", "light-1").put("name", "إنارة الساحة")
                .put("category", "light").put("tuya_device_id", "tuya-1").put("local_key", key)
                .put("ip", host.hostAddress).put("dp_map", JSONObject().put("switch", "1"))))
            .put("commands", JSONArray()
                .put(cmd(1, "bell"))
                .put(cmd(2, "announce", "text" to "اجتماع المعلمين بعد الحصة الأخيرة"))
                .put(cmd(3, "device", "tuyaDeviceId" to "light-1", "action" to "on"))
                .put(cmd(4, "pickup_call", "text" to "ولي أمر الطالب أحمد عند البوابة"))))
        val service = startService()
        // What the sync handed to the service (bell, announcement) is delivered to it as Android would.
        val handed = mutableListOf<Intent>()
        awaitUntil { generateSequence { shadowOf(app).nextStartedService }.forEach { handed += it }; handed.size == 2 }
        handed.forEachIndexed { i, intent -> service.onStartCommand(intent, 0, i + 2) }
        awaitUntil(advanceMs = 100) { cloud.wake(); cloud.commandResults.size >= 4 }

        assertEquals(mapOf(1 to "ACCEPTED", 2 to "ACCEPTED", 3 to "ACCEPTED", 4 to "DONE"),
            cloud.commandResults.associate { it.getInt("id") to it.getString("status") })
        assertEquals(true, lamp.dps["1"])
        assertTrue(service.bellPlayer.isBusy.value)
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertTrue(spoken.toString(), spoken.any { "اجتماع المعلمين" in it } && spoken.any { "الطالب أحمد" in it })
    }
}
