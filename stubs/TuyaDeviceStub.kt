/*
 * Stand-in for a Tuya WiFi device on the LAN (what the app's TuyaController talks to on TCP 6668).
 * It reads the protocol 3.3 frames the app's TuyaCodec writes, decrypting them with its local key
 * through that same TuyaCodec: a control frame (7) merges its "dps" into the DPS the device keeps
 * and is acknowledged; a status query (10) is answered with {"devId", "dps"}, encrypted with the
 * local key after a zero return code, as a device does. A frame the key cannot open gets no answer.
 * Run: stubs.TuyaDeviceStub <localKey> [host] [port, 6668] [initial DPS JSON]; host defaults to the
 * loopback address.
 */
package stubs

import com.lorrozo.app.service.TuyaCodec
import java.io.DataInputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

class TuyaDeviceStub(private val localKey: String, initialDps: Map<String, Any> = emptyMap()) {
    /** The device's data points, as the last control frames left them. */
    val dps = ConcurrentHashMap(initialDps)
    private lateinit var listener: ServerSocket

    fun start(host: InetAddress, port: Int = 6668): TuyaDeviceStub {
        listener = ServerSocket(port, 50, host)
        thread(isDaemon = true, name = "tuya-stub") {
            while (!listener.isClosed) {
                val conn = runCatching { listener.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(conn) } }
            }
        }
        return this
    }

    fun close() = listener.close()

    private fun serve(conn: Socket) = conn.use {
        val input = DataInputStream(conn.getInputStream())
        while (true) {
            val head = ByteArray(16)
            try { input.readFully(head) } catch (_: EOFException) { return }
            val h = ByteBuffer.wrap(head)
            h.int // prefix
            val seq = h.int
            val cmd = h.int
            val rest = ByteArray(h.int).also { input.readFully(it) }
            val msg = TuyaCodec.decode33Payload(localKey, head + rest)?.let { JSONObject(it) } ?: continue
            val reply = when (cmd) {
                TuyaCodec.CMD_CONTROL -> {
                    msg.optJSONObject("dps")?.let { d -> d.keys().forEach { k -> dps[k] = d.get(k) } }
                    println("TUYA ${msg.optString("devId")} dps now $dps")
                    ByteArray(4)
                }
                TuyaCodec.CMD_DP_QUERY -> ByteArray(4) + TuyaCodec.aesEncryptEcb(localKey,
                    JSONObject().put("devId", msg.optString("devId")).put("dps", JSONObject(dps.toMap())).toString().toByteArray())
                else -> continue
            }
            conn.getOutputStream().apply { write(TuyaCodec.frame(cmd, seq, reply)); flush() }
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val initial = args.getOrNull(3)?.let { j -> JSONObject(j).let { o -> o.keys().asSequence().associateWith { o.get(it) } } }
            val host = args.getOrNull(1)?.let { InetAddress.getByName(it) } ?: InetAddress.getLoopbackAddress()
            val port = args.getOrNull(2)?.toInt() ?: 6668
            TuyaDeviceStub(args[0], initial ?: emptyMap()).start(host, port)
            println("TUYA stand-in on ${host.hostAddress}:$port")
            Thread.currentThread().join()
        }
    }
}
