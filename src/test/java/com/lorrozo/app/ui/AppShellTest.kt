/*
 * Drives the real MainActivity with UiDriver's text-based clicks, typing and waits on a landscape
 * tablet screen, checking a backup export, the bell and mute intents, the lock screen's activation
 * refusal from a stub cloud server, log statuses, PIN roles, a text announcement and unlinking.
 * Most tests open home with a device key and school name. Intents meant for the scheduler service
 * are read from Robolectric's started-service queue through sent(), which drains it, so calling it
 * before an action discards what startup sent. Tests run in name order because unlinking ends the
 * grace period, and unlinkClearsTheLink sorts last.
 */
package com.lorrozo.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.LorroZoApp
import com.lorrozo.app.R
import com.lorrozo.app.data.AppSettings
import com.lorrozo.app.data.Role
import com.lorrozo.app.data.db.ExecutionLogEntity
import com.lorrozo.app.di.AppModule
import com.lorrozo.app.seedCloud
import com.lorrozo.app.service.SchedulerService
import com.lorrozo.app.trustCertificate
import com.lorrozo.app.ui.UiDriver.click
import com.lorrozo.app.ui.UiDriver.startHome
import com.lorrozo.app.ui.UiDriver.texts
import com.lorrozo.app.ui.UiDriver.type
import com.lorrozo.app.ui.UiDriver.waitFor
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CloudServerStub

/**
 * The app shell and its screens through the real MainActivity, behind the licence gate in its
 * grace period (a device key, no token), and its lock screen on a fresh install. Unlinking ends
 * the grace, so that test runs last.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppShellTest {
    private val app = ApplicationProvider.getApplicationContext<LorroZoApp>()
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    /** The intents sent to the scheduler service since the last call. */
    private fun sent(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test fun backupExported() {
        val activity = startHome("device_key" to "test-device-key", "school_name" to SCHOOL)
        click(str(R.string.action_settings))
        click(str(R.string.settings_backup_export))
        // The export asks the system for a document to create; the test answers with its own URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val uri = Uri.parse("content://test.documents/backup.zip")
        val out = ByteArrayOutputStream()
        // Whatever the app writes to that URI lands in out.
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Waits for the check mark shown once the export has finished writing.
        waitFor("✓")
        val first = ZipInputStream(out.toByteArray().inputStream()).nextEntry
        assertEquals("data.json", first?.name)
    }

    @Test fun homeBellNowAndMute() {
        startHome("device_key" to "test-device-key", "school_name" to SCHOOL)
        sent()
        click(str(R.string.action_bell_now))
        click(str(R.string.action_mute))
        // The home view model's own RESCHEDULE may land in between.
        val intents = sent().filter { it.action != SchedulerService.ACTION_RESCHEDULE }
        assertEquals(listOf(SchedulerService.ACTION_BELL_NOW, SchedulerService.ACTION_TOGGLE_MUTE), intents.map { it.action })
        // The service flips the shared player's mute flag, and the home button follows it.
        Robolectric.buildService(SchedulerService::class.java, intents[1]).create().startCommand(0, 1)
        waitFor(str(R.string.action_unmute))
    }

    @Test fun lockScreenShowsTheCloudsRefusal() {
        val cloud = CloudServerStub(File("stubs/cloud.json"))
        val url = cloud.start(InetAddress.getLoopbackAddress())
        // Trusting the stub's certificate lets the app's HTTPS call to it succeed.
        trustCertificate(cloud.certificate.certificate)
        try {
            // Seeds no values, as on a fresh install, so the lock screen opens instead of home.
            seedCloud(app, *arrayOf())
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // Types the stub's URL and an eight-character activation code into the lock screen's
            // fields.
            type("عنوان الخادم", url)
            type("رمز التفعيل (8 أحرف)", "ab12cd34")
            click("تفعيل")
            // Waits for the refusal message the stub's answer produces.
            waitFor("التفعيل غير متاح على هذا الخادم")
            assertTrue("الجهاز غير مفعّل" in texts())
            // With no settings action shown, the shell is still locked.
            assertFalse(str(R.string.action_settings) in texts())
        } finally {
            cloud.close()
        }
    }

    @Test fun logsShowTheStatusInWords() {
        // Writes a log row straight into the app's database before the UI opens, then closes it so
        // the app opens its own connection.
        val db = AppModule.provideDatabase(app)
        runBlocking { db.executionLogDao().insert(ExecutionLogEntity(eventId = 1, eventName = "الحصة الأولى", plannedAt = 0, status = "MISSED")) }
        db.close()
        startHome()
        click(str(R.string.action_settings))
        click(str(R.string.logs_title))
        waitFor("الحصة الأولى")
        // The raw MISSED status must appear as its localized label.
        assertTrue(str(R.string.logs_status_missed) in texts())
    }

    @Test fun pinAskedAndChecked() {
        val settings = AppSettings(app)
        // Two roles with different PINs: 1234 for admin, 5555 for operator.
        runBlocking { settings.setPin(Role.ADMIN, "1234"); settings.setPin(Role.OPERATOR, "5555") }
        try {
            startHome("device_key" to "test-device-key", "school_name" to SCHOOL)
            click(str(R.string.action_settings))
            waitFor(str(R.string.pin_enter))
            // The operator PIN is right for announcements but not enough for settings.
            type(str(R.string.settings_pin_label), "5555")
            click(str(R.string.ok))
            waitFor(str(R.string.pin_wrong))
            type(str(R.string.settings_pin_label), "1234")
            click(str(R.string.ok))
            waitFor(str(R.string.health_title))
            assertFalse(str(R.string.pin_enter) in texts())
        } finally {
            // Clears both PINs so the stored settings ask no later test for one.
            runBlocking { settings.setPin(Role.ADMIN, null); settings.setPin(Role.OPERATOR, null) }
        }
    }

    @Test fun textAnnounced() {
        startHome("device_key" to "test-device-key", "school_name" to SCHOOL)
        click(str(R.string.action_announce))
        type(str(R.string.announce_tts_hint), "اجتماع المعلمين بعد الحصة الثالثة")
        type(str(R.string.announce_delay), "2")
        // Drains earlier intents, so single below sees only what speaking sent.
        sent()
        click(str(R.string.announce_speak))
        val intent = sent().single { it.action == SchedulerService.ACTION_ANNOUNCE_TTS }
        assertEquals("اجتماع المعلمين بعد الحصة الثالثة", intent.getStringExtra("text"))
        assertEquals(2, intent.getIntExtra("delay_min", 0))
        assertTrue(intent.getBooleanExtra("priority", false))
        waitFor(str(R.string.announce_scheduled))
    }

    @Test fun unlinkClearsTheLink() {
        startHome("device_key" to "test-device-key", "school_name" to SCHOOL)
        click(str(R.string.action_settings))
        // The settings screen shows the link under the seeded school name.
        waitFor(str(R.string.cloud_linked, SCHOOL))
        click(str(R.string.cloud_unlink))
        // Without the device key the grace ends and the licence gate locks the whole app.
        waitFor("الجهاز غير مفعّل")
        assertFalse(str(R.string.action_settings) in texts())
    }

    private companion object {
        const val SCHOOL = "مدرسة النور"
    }
}
