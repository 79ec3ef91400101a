package com.lorrozo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.service.SchedulerService
import com.lorrozo.app.ui.MainActivity
import java.io.File
import java.net.InetAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.CloudServerStub
import stubs.HttpRelayStub
import stubs.TuyaDeviceStub

/**
 * The start: what Android would call. Robolectric creates LorroZoApp from the manifest (notification
 * channel, RESCHEDULE sent to SchedulerService), the service is started with the intent the app
 * sent, then MainActivity is created and resumed; the window is drawn to target/start.png.
 * Beside it run the stand-ins the app talks to (stubs/): the school cloud on a free loopback port
 * over HTTPS, its certificate trusted by this JVM as the device's (type its address on the lock
 * screen), a Tuya device on 127.0.0.1:6668 and an HTTP relay.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h640dp-land")
class Start {
    @Test fun start() {
        val loopback = InetAddress.getLoopbackAddress()
        val cloud = CloudServerStub(File("stubs/cloud.json"))
        println("START cloud stand-in at ${cloud.start(loopback)}")
        trustCertificate(cloud.certificate.certificate)
        TuyaDeviceStub("0123456789abcdef").start(loopback, 6668)
        println("START Tuya stand-in at ${loopback.hostAddress}:6668, HTTP relay stand-in at ${HttpRelayStub().start(loopback)}")
        val app = ApplicationProvider.getApplicationContext<LorroZoApp>()
        val sent = shadowOf(app).nextStartedService
        println("START service intent: ${sent?.action}")
        if (sent != null) Robolectric.buildService(SchedulerService::class.java, sent).create().startCommand(0, 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        val v = activity.window.decorView
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/start.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START screen ${v.width}x${v.height} saved to target/start.png, showing: ${screenTexts(v).joinToString(" | ")}")
    }
}
