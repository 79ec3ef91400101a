package com.lorrozo.app.devices

import com.lorrozo.app.data.db.RelayDeviceEntity
import com.lorrozo.app.data.db.TuyaDeviceEntity
import com.lorrozo.app.service.ServiceHarness
import com.lorrozo.app.ui.devices.DevicesViewModel
import com.lorrozo.app.ui.tuya.TuyaViewModel
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.HttpRelayStub
import stubs.TuyaDeviceStub

/** Tuya and relay jobs through their screens' view models, against the stand-ins and a real broker. */
@RunWith(RobolectricTestRunner::class)
class DeviceStandInTest {
    private val h = ServiceHarness()
    private val service = h.service
    private val host = InetAddress.getLoopbackAddress()

    /** The light switched from the screen is covered by LibraryDevicesTest; here the curtain and the DP rules. */
    @Test fun tuyaCurtainAndLightLevelsChangeTheDevice() {
        val key = "fedcba9876543210"
        // The stub starts with DP 1 on and DP 101 at stop, so each later change shows in its dps.
        val device = TuyaDeviceStub(key, mapOf("1" to true, "101" to "stop")).start(host)
        try {
            fun entity(id: String, category: String, dpMap: String) = TuyaDeviceEntity(id = id, name = id,
                category = category, tuyaDeviceId = "tuya-$id", localKey = key, ip = host.hostAddress, dpMap = dpMap)
            // dpMap maps each function name to the DP id the controller writes: the light's switch
            // and brightness, and the curtain's control and percent.
            val light = entity("light", "light", """{"switch":"1","bright":"2"}""")
            val curtain = entity("curtain", "curtain", """{"control":"101","percent":"102"}""")
            val vm = TuyaViewModel(service.tuyaDeviceDao, service.tuyaController)
            vm.curtain(curtain, "close")
            h.awaitUntil { vm.results.value["curtain"] == "تم ✓" }
            assertEquals("close", device.dps["101"])
            // Brightness percent becomes Tuya's 10..1000 scale, a curtain position is clamped to
            // 0..100, and a status query reads back what the device keeps.
            val status = runBlocking {
                // 50 percent maps to 10 + 990 × 50 / 100 = 505 on the device's scale.
                service.tuyaController.brightness(light, 50).getOrThrow()
                service.tuyaController.curtainPosition(curtain, 150).getOrThrow()
                JSONObject(service.tuyaController.status(light).getOrThrow())
            }
            // DP 1 stays true after the brightness write, and DP 101 keeps the close set by the
            // screen's call.
            assertEquals(mapOf("1" to true, "101" to "close", "2" to 505, "102" to 100),
                status.keys().asSequence().associateWith { status.get(it) })
        } finally {
            device.close()
        }
    }

    @Test fun relayPulsesReachTheHttpRelayAndTheMqttBroker() {
        val relay = HttpRelayStub()
        val base = relay.start(host)
        // A free port is found by opening and closing a ServerSocket on port 0.
        val port = ServerSocket(0).use { it.localPort }
        val conf = File.createTempFile("mosquitto", ".conf").apply { writeText("listener $port ${host.hostAddress}\nallow_anonymous true\n") }
        // The broker is the mosquitto binary at /usr/sbin, and its output is written beside the
        // config as a .log file.
        val broker = ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(File(conf.path + ".log")).start()
        try {
            val brokerUri = "tcp://${host.hostAddress}:$port"
            // Clients connect only once the broker accepts a plain socket.
            h.awaitUntil { runCatching { Socket(host, port).close() }.isSuccess }
            // A CopyOnWriteArrayList, because Paho calls the listener on its own thread while the
            // test thread reads the list.
            val heard = CopyOnWriteArrayList<String>()
            val listener = MqttClient(brokerUri, "relay-listener", MemoryPersistence()).apply {
                connect()
                subscribe("school/relay/1") { _, m -> heard += String(m.payload) }
            }
            val vm = DevicesViewModel(service.relayDeviceDao, service.relayController)
            // The HTTP relay's on and off commands are whole URLs on the stub. The pulse must send
            // on, then off.
            vm.pulse(RelayDeviceEntity(id = 1, name = "جرس الممر", protocol = "HTTP",
                onCommand = "$base/relay/1?state=on", offCommand = "$base/relay/1?state=off", pulseSeconds = 1))
            // The MQTT relay publishes ON and then OFF to its topic on the broker, and the
            // listener records both.
            vm.pulse(RelayDeviceEntity(id = 2, name = "جرس الساحة", protocol = "MQTT", address = brokerUri,
                topic = "school/relay/1", onCommand = "ON", offCommand = "OFF", pulseSeconds = 1))
            h.awaitUntil { relay.hits.size == 2 && heard.size == 2 }
            assertEquals(listOf("/relay/1?state=on", "/relay/1?state=off"), relay.hits)
            assertEquals(listOf("ON", "OFF"), heard)
            listener.disconnect()
        } finally {
            // The broker process and the relay stub are stopped whether or not the checks passed.
            broker.destroy()
            relay.close()
        }
    }
}
