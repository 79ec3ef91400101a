package com.lorrozo.app.cloud

import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.BuildConfig
import com.lorrozo.app.LorroZoApp
import com.lorrozo.app.R
import com.lorrozo.app.seedCloud
import com.lorrozo.app.service.SchedulerService
import com.lorrozo.app.service.ServiceHarness
import com.lorrozo.app.trustCertificate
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
 * with the intent the app sent. The stand-in serves HTTPS; this JVM trusts its certificate.
 */
@RunWith(RobolectricTestRunner::class)
class CloudStandInTest {
    private val app = ApplicationProvider.getApplicationContext<LorroZoApp>()
    private val host = InetAddress.getLoopbackAddress()
    private val stops = mutableListOf<() -> Unit>()
    private lateinit var h: ServiceHarness

    @After fun stopAll() = stops.asReversed().forEach { it() }

    /**
     * A cloud stand-in started with [answer] as its JSON file, the device linked to it, and the
     * service started with the intent the app sent.
     */
    private fun cloud(answer: JSONObject): CloudServerStub {
        val file = File.createTempFile("cloud", ".json").apply { writeText(answer.put("schoolName", "مدرسة النور").toString()) }
        val stub = CloudServerStub(file)
        val url = stub.start(host)
        stops += { stub.close() }
        trustCertificate(stub.certificate.certificate)
        seedCloud(app, "device_key" to "device-key-1", "server_url" to url, "school_id" to "school-1")
        h = ServiceHarness(seed = false)
        stops += { h.close() }
        h.deliver(shadowOf(app).nextStartedService)
        return stub
    }

    @Test fun wakeMessageFromTheCloudRunsASync() {
        val cloud = cloud(JSONObject())
        // The socket opens after the first sync; the periodic poll is 25 s of looper time away.
        h.awaitUntil { cloud.syncCount > 0 && cloud.wake() > 0 }
        val before = cloud.syncCount
        h.awaitUntil { cloud.syncCount > before }
    }

    @Test fun newerBuildIsDownloadedAndTheInstallerStartedFromTheActivity() {
        val apk = File.createTempFile("build", ".apk").apply { writeBytes(Random.nextBytes(4096)) }
        cloud(JSONObject().put("update", JSONObject().put("versionCode", BuildConfig.VERSION_CODE + 1).put("apk", apk.path)))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var install: Intent? = null
        h.awaitUntil {
            install = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_INSTALL_PACKAGE }
            install != null
        }
        val uri = install!!.data!!
        assertEquals("content://com.lorrozo.app.fileprovider/updates/update-${BuildConfig.VERSION_CODE + 1}.apk", uri.toString())
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI's "updates/" is the cache-path of res/xml/file_paths.xml.
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, uri.path!!.removePrefix("/")).readBytes())
    }

    @Test fun commandsFromTheCloudAreCarriedOutAndTheirResultsReachIt() {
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
        ShadowTextToSpeech.addLanguageAvailability(Locale("ar"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // What the sync handed to the service is delivered to it as Android would: the
        // announcement first, the bell (which would cut speech short) once speech is over.
        val handed = mutableListOf<Intent>()
        h.awaitUntil { generateSequence { shadowOf(app).nextStartedService }.forEach { handed += it }; handed.size == 2 }
        val (bell, announce) = handed.partition { it.action == SchedulerService.ACTION_BELL_NOW }
        h.deliver(announce.single())
        h.awaitUntil {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            cloud.wake()
            cloud.commandResults.size >= 4 && tts.spokenTextList.size >= 2
        }
        h.deliver(bell.single())
        // The bell rings the section's default sound, bell1 when the config names none.
        h.awaitUntil { h.service.bellPlayer.isBusy.value && h.playedUri() == h.rawUri(R.raw.bell1) }

        assertEquals(cloud.commandResults.toString(), mapOf(1 to "ACCEPTED", 2 to "ACCEPTED", 3 to "ACCEPTED", 4 to "DONE"),
            cloud.commandResults.associate { it.getInt("id") to it.getString("status") })
        assertEquals(true, lamp.dps["1"])
        assertEquals(setOf("ولي أمر الطالب أحمد عند البوابة", "اجتماع المعلمين بعد الحصة الأخيرة"), tts.spokenTextList.toSet())
    }
}
