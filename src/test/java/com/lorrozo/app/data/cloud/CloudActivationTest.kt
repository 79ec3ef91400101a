package com.lorrozo.app.data.cloud

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.announce.AnnouncementQueue
import com.lorrozo.app.audio.SoundKeyResolver
import com.lorrozo.app.data.SoundRepository
import com.lorrozo.app.di.AppModule
import com.lorrozo.app.license.LicenseStatus
import com.lorrozo.app.service.TuyaController
import com.lorrozo.app.ui.license.LicenseViewModel
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Builds the repository as its @Inject constructor is wired (the database from [AppModule]). */
fun cloudRepository(context: Application, db: com.lorrozo.app.data.db.AppDatabase) = CloudRepository(
    context, CloudApi(), db, db.executionLogDao(), db.tuyaDeviceDao(), TuyaController(context, db.tuyaDeviceDao()),
    SoundKeyResolver(context, SoundRepository(context, db.soundAssetDao())), AnnouncementQueue(),
)

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudActivationTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppModule.provideDatabase(context)
    private val server = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }

    @After fun close() { server.shutdown(); db.close() }

    @Test fun refusedActivationLeavesDeviceUnlinkedAndShowsTheError() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"رمز التفعيل غير صالح"}"""))
        val repository = cloudRepository(context, db)
        val screen = LicenseViewModel(context, repository)
        screen.activate(" ${server.url("/")} ", " 123456 ")
        while (screen.busy.value) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

        assertEquals("رمز التفعيل غير صالح", screen.message.value)
        val request = server.takeRequest()
        assertEquals("/functions/v1/activate", request.path)
        assertEquals("123456", org.json.JSONObject(request.body.readUtf8()).getString("code"))
        assertFalse(repository.state.first().linked)
        assertEquals(LicenseStatus.Locked(LicenseStatus.Reason.NOT_ACTIVATED), repository.licenseStatus())
    }
}
