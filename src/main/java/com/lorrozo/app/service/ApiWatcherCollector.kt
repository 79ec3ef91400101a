/*
 * Drives a single API server, kept in the service's apiServer field, from a flow of on/off values.
 */
package com.lorrozo.app.service

import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Starts or stops the [ApiServer] as the watched flag turns on or off. */
class ApiWatcherCollector(
    private val service: SchedulerService,
    private val scope: CoroutineScope,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && service.apiServer == null) {
            val server = ApiServer(
                port = ApiServer.DEFAULT_PORT,
                apiKey = { service.currentApiKey() },
                handler = service.apiHandler,
            )
            // The field is set only if start succeeds, so a failed start leaves it null and a
            // later true value tries again.
            runCatching { server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }.onSuccess { service.apiServer = server }
        } else if (!value) {
            service.apiServer?.stop()
            service.apiServer = null
        }
    }
}
