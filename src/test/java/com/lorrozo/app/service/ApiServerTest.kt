/*
 * Starts the service's LAN API on a free loopback port, wired to the service's own handler and
 * stored key, and calls every route over real HTTP. Successful calls are checked by status, body
 * and the intents they start, in order. A wrong key, a blank announcement and an unknown schedule
 * id must fail with 401, 400 and 404 and start nothing.
 */
package com.lorrozo.app.service

import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The LAN API as the service wires it (its handler and stored key), on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class ApiServerTest {
    private val h = ServiceHarness()
    private val s = h.service
    @After fun close() = h.close()

    @Test fun answersEachRouteAndRefusesAWrongKeyOrABlankAnnouncement() {
        val key = runBlocking { s.appSettings.regenerateApiKey() }
        // Binding port 0 picks a free port, which is released at once so the server can take it.
        val port = ServerSocket(0).use { it.localPort }
        // The key is read through a lambda, so each request is checked against the key stored at
        // that moment.
        val server = ApiServer(port, { s.currentApiKey() }, s.apiHandler).apply { start(5_000, false) }
        fun call(method: String, path: String, body: String? = null, apiKey: String = key): Pair<Int, String> {
            val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
            c.requestMethod = method
            c.setRequestProperty("x-api-key", apiKey)
            if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); c.outputStream.use { it.write(body.toByteArray()) } }
            val code = c.responseCode
            // HttpURLConnection throws on inputStream for error codes, so for those the body is
            // read from errorStream.
            return code to ((if (code < 400) c.inputStream else c.errorStream).bufferedReader().readText())
        }
        fun sent() = generateSequence { shadowOf(h.app).nextStartedService }.toList()
        try {
            // Drains intents started before any call, so the later list holds only those the
            // routes started.
            sent()
            val sid = runBlocking { s.repository.createSchedule("مسائي") }
            assertEquals(200, call("GET", "/status").let { (c, b) -> assertEquals(false, JSONObject(b).getBoolean("muted")); c })
            assertEquals(200 to """{"ok":true}""", call("POST", "/bell"))
            assertEquals(200, call("POST", "/mute").first)
            // The percent-encoded form text must reach the intent decoded, and delay=2 must become
            // delay_min 2.
            assertEquals(200, call("POST", "/announce", "text=%D8%A7%D9%86%D8%AA%D8%A8%D8%A7%D9%87&delay=2").first)
            assertEquals(200, call("POST", "/schedule/activate/$sid").first)
            // Activation changes the repository directly, so it adds no intent to the three
            // checked below.
            assertEquals(true, runBlocking { s.repository.getSchedule(sid) }!!.isActive)
            val intents = sent()
            assertEquals(listOf(SchedulerService.ACTION_BELL_NOW, SchedulerService.ACTION_TOGGLE_MUTE, SchedulerService.ACTION_ANNOUNCE_TTS),
                intents.map { it.action })
            assertEquals(listOf<Any?>("انتباه", 2, true), intents[2].let { listOf(it.getStringExtra("text"), it.getIntExtra("delay_min", 0), it.getBooleanExtra("priority", false)) })

            assertEquals(401, call("GET", "/status", apiKey = "wrong").first)
            assertEquals(400, call("POST", "/announce", "text=+").first)
            assertEquals(404, call("POST", "/schedule/activate/999").first)
            // None of the refused requests started the service.
            assertEquals(emptyList<Any>(), sent())
        } finally {
            server.stop()
        }
    }
}
