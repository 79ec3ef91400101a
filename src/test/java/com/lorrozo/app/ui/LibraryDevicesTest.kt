/*
 * Tests the sound library's recording flow, a relay's test and pulse against a mock HTTP server,
 * Tuya light switching against a device stub, and prayer settings, through MainActivity and, where
 * results are easier to read there, its Hilt view models. The Mic shadow, registered in @Config,
 * makes a recording leave a file behind for the save step. Relay and Tuya stubs listen on loopback
 * and are shut down in finally blocks.
 */
package com.lorrozo.app.ui

import android.Manifest
import android.media.MediaRecorder
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.LorroZoApp
import com.lorrozo.app.R
import com.lorrozo.app.data.db.TuyaDeviceEntity
import com.lorrozo.app.ui.UiDriver.click
import com.lorrozo.app.ui.UiDriver.startHome
import com.lorrozo.app.ui.UiDriver.texts
import com.lorrozo.app.ui.UiDriver.type
import com.lorrozo.app.ui.UiDriver.waitFor
import com.lorrozo.app.ui.prayer.PrayerViewModel
import com.lorrozo.app.ui.tuya.TuyaViewModel
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import stubs.TuyaDeviceStub

/**
 * Sound library, relays, Tuya and prayer settings through the real MainActivity and their Hilt
 * view models, behind the licence gate in its grace period (a device key, no token).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [LibraryDevicesTest.Mic::class])
class LibraryDevicesTest {
    private val app = ApplicationProvider.getApplicationContext<LorroZoApp>()
    private fun str(id: Int) = app.getString(id)

    /** Robolectric's MediaRecorder writes nothing; this one leaves some bytes, as a microphone would. */
    @Implements(MediaRecorder::class)
    class Mic : ShadowMediaRecorder() {
        // After the normal start it writes 256 bytes, the values 0 to 255, to the recorder's
        // output path.
        @Implementation override fun start() { super.start(); File(outputPath).writeBytes(ByteArray(256) { it.toByte() }) }
    }

    @Test fun recordingNamedAndSaved() {
        // Recording needs the microphone permission granted first.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startHome()
        click(str(R.string.action_library))
        click(str(R.string.library_record))
        click(str(R.string.library_stop_record))
        waitFor(str(R.string.library_recording_name))
        type("", "تنبيه الفسحة")
        click(str(R.string.save))
        waitFor("تنبيه الفسحة")
        // A recording is stored as an announcement, and being the user's own it can be deleted.
        waitFor(str(R.string.cat_announcement))
        waitFor(str(R.string.library_record))
        // Exactly one file with the recording- prefix must be in filesDir/sounds.
        assertEquals(1, File(app.filesDir, "sounds").listFiles()!!.count { it.name.startsWith("recording-") })
    }

    @Test fun relayTestedAndPulsed() {
        val relay = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }
        try {
            startHome()
            click(str(R.string.action_settings))
            click(str(R.string.devices_title))
            click(str(R.string.device_new))
            type(str(R.string.device_name), "جرس الساحة")
            type(str(R.string.device_url_on), relay.url("/on").toString())
            type(str(R.string.device_url_off), relay.url("/off").toString())
            type(str(R.string.device_pulse_seconds), "1")
            click(str(R.string.save))
            // One queued response per expected request; the server answers requests in queue
            // order.
            relay.enqueue(MockResponse())
            click(str(R.string.device_test))
            waitFor("OK ✓")
            // The device test sends the off command.
            assertEquals("/off", relay.takeRequest(5, TimeUnit.SECONDS)?.path)
            // A refusing relay shows its HTTP status as the test result.
            relay.enqueue(MockResponse().setResponseCode(500))
            click(str(R.string.device_test))
            waitFor("HTTP 500")
            // Consumes the failed test's request, so the pulse's two requests are the next ones
            // read.
            relay.takeRequest(5, TimeUnit.SECONDS)
            repeat(2) { relay.enqueue(MockResponse()) }
            click(str(R.string.device_pulse))
            // A pulse sends the on URL, then the off URL.
            assertEquals(listOf("/on", "/off"), List(2) { relay.takeRequest(5, TimeUnit.SECONDS)?.path })
        } finally {
            relay.shutdown()
        }
    }

    @Test fun tuyaLightSwitched() {
        val key = "0123456789abcdef"
        // The stub uses the same key as the entity's localKey below.
        val device = TuyaDeviceStub(key).start(InetAddress.getLoopbackAddress())
        try {
            val model = ViewModelProvider(startHome())[TuyaViewModel::class.java]
            // dpMap puts the switch on DP "20", so that DP on the stub should turn on.
            val light = TuyaDeviceEntity(id = "t1", name = "إنارة المسرح", category = "light", tuyaDeviceId = "dev1",
                localKey = key, ip = InetAddress.getLoopbackAddress().hostAddress, dpMap = """{"switch":"20"}""")
            model.light(light, true)
            // The view model reports each command's result under the device id.
            waitUntil { model.results.value["t1"] == "تم ✓" }
            assertEquals(true, device.dps["20"])
            // Without a switch DP the command fails before any network access.
            model.light(light.copy(id = "t2", dpMap = "{}"), false)
            waitUntil { model.results.value["t2"]?.contains("switch") == true }
        } finally {
            device.close()
        }
    }

    @Test fun prayerSettingsSaved() {
        val activity = startHome()
        click(str(R.string.action_settings))
        click(str(R.string.prayer_sync))
        val model = ViewModelProvider(activity)[PrayerViewModel::class.java]
        click("المصرية")
        // Clicking the method chip stores EGYPTIAN in the view model's settings.
        waitUntil { model.settings.value.method == "EGYPTIAN" }
        // The per-prayer chips toggle one bit each (Asr is bit 2); the method chosen before stays.
        click("العصر")
        // All five adhan bits set make 31; clearing Asr's bit 2, value 4, leaves 27.
        waitUntil { model.settings.value.adhanEnabledMask == 31 - 4 }
        assertEquals("EGYPTIAN", model.settings.value.method)
        // Today has five prayer times under the chosen method.
        assertEquals(5, model.todayTimes(model.settings.value).size)
        waitFor(model.todayTimes(model.settings.value).first().nameAr)
    }
}
