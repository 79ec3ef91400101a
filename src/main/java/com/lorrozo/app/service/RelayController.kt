package com.lorrozo.app.service

import com.lorrozo.app.data.db.RelayDeviceDao
import com.lorrozo.app.data.db.RelayDeviceEntity
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Fires bell relays. Every device speaks either HTTP or MQTT, and the
 * protocol is dispatched on RelayDeviceEntity.protocol.
 *
 * Network calls run on IO under a short timeout. A failed PULSE is not
 * retried - the caller hears about the failure instead.
 */
@Singleton
class RelayController @Inject constructor(
    private val dao: RelayDeviceDao,
) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /** Drive [device] in [mode]. PULSE switches on, waits pulseSeconds (1..60 s), then switches off. */
    suspend fun execute(device: RelayDeviceEntity, mode: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                when (mode) {
                    "ON" -> send(device, on = true)
                    "OFF" -> send(device, on = false)
                    "PULSE" -> {
                        send(device, on = true)
                        // Clamps the pulse length to 1..60 s before converting to milliseconds, so
                        // 0 gives 1 000 ms, 3 gives 3 000 ms and 90 gives 60 000 ms.
                        delay(device.pulseSeconds.coerceIn(1, 60) * 1_000L)
                        // Runs only if the ON send succeeded; if this OFF send throws, the relay
                        // stays on and the failure is returned.
                        send(device, on = false)
                    }
                    else -> error("unknown relay mode $mode")
                }
                // Reached only when every send succeeded, so a failed call never updates the
                // device's timestamp.
                dao.touch(device.id, System.currentTimeMillis())
            }
        }

    /** Sends the OFF command to check that the device is reachable. */
    suspend fun test(device: RelayDeviceEntity): Result<Unit> =
        execute(device, "OFF")

    private fun send(device: RelayDeviceEntity, on: Boolean) {
        // For HTTP the command is the request URL; for MQTT it is the payload.
        val command = if (on) device.onCommand else device.offCommand
        when (device.protocol) {
            "HTTP" -> http.newCall(
                Request.Builder().url(command).build(),
            ).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
            }
            "MQTT" -> {
                // A fresh client per command, with a time-based id, so no connection is held
                // between bells.
                val client = MqttClient(
                    device.address,
                    "lorrozo-${System.currentTimeMillis()}",
                    MemoryPersistence(),
                )
                try {
                    client.connect(MqttConnectOptions().apply {
                        connectionTimeout = TIMEOUT_SECONDS.toInt()
                        isCleanSession = true
                    })
                    // QoS 1: delivered at least once.
                    client.publish(
                        device.topic,
                        MqttMessage(command.toByteArray()).apply { qos = 1 },
                    )
                } finally {
                    // Cleanup errors are swallowed so they cannot replace the connect or publish
                    // exception being thrown.
                    runCatching { client.disconnect() }
                    runCatching { client.close() }
                }
            }
            else -> error("unknown protocol ${device.protocol}")
        }
    }

    private companion object {
        const val TIMEOUT_SECONDS = 5L
    }
}
