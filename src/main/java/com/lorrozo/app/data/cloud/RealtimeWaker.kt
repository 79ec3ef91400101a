package com.lorrozo.app.data.cloud

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Realtime wake-up: a WebSocket to `{serverUrl}/functions/v1/realtime?schoolId={schoolId}`. The
 * server sends a message whenever the school's config or commands change; every message calls
 * `onWake`, which runs a sync. The socket is reopened after a drop, until [stop] or the scope ends.
 */
@Singleton
class RealtimeWaker @Inject constructor() {

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private var job: Job? = null

    /** No-op while a previous start is still running. */
    fun start(scope: CoroutineScope, serverUrl: String, schoolId: String, onWake: () -> Unit) {
        if (job?.isActive == true) return
        // OkHttp takes http(s) URLs for WebSockets, so the server URL is used as stored.
        val request = Request.Builder()
            .url(serverUrl.trimEnd('/') + "/functions/v1/realtime?schoolId=" + URLEncoder.encode(schoolId, "UTF-8"))
            .build()
        job = scope.launch(Dispatchers.IO) {
            while (true) {
                val closed = CompletableDeferred<Unit>()
                val socket = http.newWebSocket(request, object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) = onWake()
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        closed.complete(Unit)
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        closed.complete(Unit)
                    }
                })
                // Cancelling the job (stop or the end of the scope) closes the socket too.
                try { closed.await() } finally { socket.cancel() }
                delay(RECONNECT_DELAY_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val RECONNECT_DELAY_MS = 15_000L
    }
}
