/*
 * Stand-in for the school cloud server (the app's CloudApi, RealtimeWaker and AppUpdater talk to
 * it), served on this machine over HTTPS by MockWebServer, with a certificate for localhost and the
 * address it listens on that it makes when it starts (the device must trust it, as it would trust
 * its school's server; main prints it):
 *  - POST /functions/v1/activate always refuses: this server issues no device key and no licence.
 *  - POST /functions/v1/sync (x-device-key) records and prints the logs and command results the
 *    device pushes, and hands out what the JSON file it was started with holds: "schoolName" and
 *    the other top-level answer fields, "config" ({version, payload}) while the device's
 *    configVersion is older, "tuyaDevices", and each of "commands" once. A "license" is never sent.
 *  - GET /functions/v1/realtime?schoolId= upgrades to the wake WebSocket; wake() (or typing "wake"
 *    to main) sends every open socket a message.
 *  - POST /functions/v1/app-update offers the file's "update" {versionCode, apk (a file path)} to a
 *    device with an older versionCode; the APK is served at /updates/app-<versionCode>.apk.
 * Run: stubs.CloudServerStub <config.json> [host] [port]; host defaults to the loopback address, port to a free one.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class CloudServerStub(configFile: File) {
    private val config = JSONObject(configFile.readText())
    private val server = MockWebServer()
    private val pendingCommands = config.optJSONArray("commands")?.let { a -> MutableList(a.length()) { a.getJSONObject(it) } }
        ?: mutableListOf()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    /** What devices pushed, in arrival order. */
    val logs = CopyOnWriteArrayList<JSONObject>()
    val commandResults = CopyOnWriteArrayList<JSONObject>()
    @Volatile var syncCount = 0
        private set
    lateinit var certificate: HeldCertificate
        private set

    /** Starts serving and returns the base URL (https) the app takes as its server URL. */
    fun start(host: InetAddress, port: Int = 0): String {
        certificate = listOf("localhost", host.hostAddress, host.canonicalHostName).distinct()
            .fold(HeldCertificate.Builder()) { b, name -> b.addSubjectAlternativeName(name) }.build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@CloudServerStub) { handle(request) }
        }
        server.start(host, port)
        return server.url("/").toString().trimEnd('/')
    }

    /** Sends a wake message on every open realtime socket; returns how many got it. */
    fun wake(): Int = sockets.count { it.send("""{"type":"wake"}""") }

    fun close() = server.shutdown()

    private fun handle(req: RecordedRequest): MockResponse {
        val path = req.requestUrl?.encodedPath ?: ""
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrElse { JSONObject() }
        val keyed = !req.getHeader("x-device-key").isNullOrBlank()
        return when {
            path == "/functions/v1/activate" -> json(403, JSONObject().put("error", "التفعيل غير متاح على هذا الخادم"))
            path == "/functions/v1/sync" && keyed -> sync(body)
            path == "/functions/v1/realtime" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
            })
            path == "/functions/v1/app-update" && keyed -> update(body.optInt("versionCode"))
            path.startsWith("/updates/") -> config.optJSONObject("update")?.let { u ->
                MockResponse().setBody(Buffer().write(File(u.getString("apk")).readBytes()))
            } ?: MockResponse().setResponseCode(404)
            path.startsWith("/functions/v1/") -> json(401, JSONObject().put("error", "missing device key"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun sync(body: JSONObject): MockResponse {
        syncCount++
        body.optJSONArray("logs")?.forEachObject { logs += it; println("CLOUD log: $it") }
        body.optJSONArray("commandResults")?.forEachObject { commandResults += it; println("CLOUD command result: $it") }
        val answer = JSONObject(config.toString())
        listOf("commands", "update", "license").forEach { answer.remove(it) }
        val version = config.optJSONObject("config")?.optInt("version") ?: 0
        if (body.optInt("configVersion") >= version) answer.remove("config")
        answer.put("commands", JSONArray(pendingCommands.toList()))
        pendingCommands.clear()
        return json(200, answer)
    }

    private fun update(deviceVersion: Int): MockResponse {
        val u = config.optJSONObject("update")
        val code = u?.optInt("versionCode") ?: 0
        if (code <= deviceVersion) return json(200, JSONObject())
        return json(200, JSONObject().put("versionCode", code).put("url", server.url("/updates/app-$code.apk").toString()))
    }

    private fun json(code: Int, o: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())

    private inline fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
        for (i in 0 until length()) block(getJSONObject(i))
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val stub = CloudServerStub(File(args[0]))
            val host = args.getOrNull(1)?.let { InetAddress.getByName(it) } ?: InetAddress.getLoopbackAddress()
            println("CLOUD stand-in at ${stub.start(host, args.getOrNull(2)?.toInt() ?: 0)} (type \"wake\" to wake devices)")
            println("CLOUD certificate for the device to trust:\n${stub.certificate.certificatePem()}")
            while (true) {
                val line = readLine() ?: break
                if (line.trim() == "wake") println("CLOUD woke ${stub.wake()} socket(s)")
            }
            Thread.currentThread().join()
        }
    }
}
