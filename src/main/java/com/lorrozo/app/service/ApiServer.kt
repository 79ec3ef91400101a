/*
 * Runs an HTTP server that checks the x-api-key header on every request, then sends GET /status
 * and several POST commands to the supplied Handler. Every reply is JSON. Success gives an ok
 * flag; otherwise the reply carries an error message with status 401, 400 or 404.
 */
package com.lorrozo.app.service

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject

/**
 * Embedded NanoHTTPD server exposing the management API gated by a shared secret
 * sent in the x-api-key header. An empty key rejects every request.
 */
class ApiServer(
    port: Int,
    private val apiKey: () -> String,
    private val handler: Handler,
) : NanoHTTPD(port) {

    interface Handler {
        fun status(): JSONObject
        fun bellNow()
        fun toggleMute()
        fun activateSchedule(id: Long): Boolean
        fun announce(text: String, delayMin: Int)
    }

    companion object {
        const val DEFAULT_PORT = 8722
    }

    override fun serve(session: IHTTPSession): Response {
        // The key is read through the lambda on each request, so a changed key takes effect at
        // once.
        val expected = apiKey()
        val provided = session.headers["x-api-key"]
        if (expected.isEmpty() || provided != expected) {
            return json(Response.Status.UNAUTHORIZED, JSONObject().put("error", "invalid api key"))
        }

        // Parsing the body fills in the form parameters of POST requests.
        if (session.method == Method.POST) runCatching { session.parseBody(mutableMapOf()) }
        // Trailing slashes are dropped, so /status/ matches /status.
        val path = session.uri.trimEnd('/')
        return when {
            session.method == Method.GET && path == "/status" ->
                json(Response.Status.OK, handler.status())

            session.method == Method.POST && path == "/bell" -> {
                handler.bellNow()
                ok()
            }

            session.method == Method.POST && path == "/mute" -> {
                handler.toggleMute()
                ok()
            }

            session.method == Method.POST && path == "/announce" -> {
                val text = session.parameters["text"]?.firstOrNull() ?: ""
                val delay = session.parameters["delay"]?.firstOrNull()?.toIntOrNull() ?: 0
                // A missing text parameter becomes empty and is rejected as blank. A missing or
                // non-numeric delay becomes 0 minutes.
                if (text.isBlank()) {
                    json(Response.Status.BAD_REQUEST, JSONObject().put("error", "text required"))
                } else {
                    handler.announce(text, delay)
                    ok()
                }
            }

            session.method == Method.POST && path.startsWith("/schedule/activate/") -> {
                // For /schedule/activate/42 the id is 42. A non-numeric tail and a false result
                // from the handler both give 404.
                val id = path.removePrefix("/schedule/activate/").toLongOrNull()
                if (id != null && handler.activateSchedule(id)) ok()
                else json(Response.Status.NOT_FOUND, JSONObject().put("error", "schedule not found"))
            }

            else -> json(Response.Status.NOT_FOUND, JSONObject().put("error", "unknown endpoint"))
        }
    }

    /**
     * Every successful command replies with the same body, {"ok":true}.
     */
    private fun ok() = json(Response.Status.OK, JSONObject().put("ok", true))

    private fun json(status: Response.Status, body: JSONObject): Response =
        newFixedLengthResponse(status, "application/json", body.toString())
}
