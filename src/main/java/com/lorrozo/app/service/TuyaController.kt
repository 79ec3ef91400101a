/*
 * Sends local-network commands to Tuya devices and reads their state. Each public command finds a
 * function's DP id in the device's dpMap JSON and builds a JSON body. TuyaCodec encrypts that body
 * with the device's protocol version and local key, then frames it. The frame goes out over a new
 * TCP connection for each call. Network calls run on Dispatchers.IO and return failures as a
 * Result. After a successful exchange, dao.touch marks the device online with the current time.
 */
package com.lorrozo.app.service

import android.content.Context
import com.lorrozo.app.data.db.TuyaDeviceDao
import com.lorrozo.app.data.db.TuyaDeviceEntity
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Singleton
class TuyaController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dao: TuyaDeviceDao
) {
    // ── Tuya WiFi ─────────────────────────────────────────────────────────────

    suspend fun light(d: TuyaDeviceEntity, on: Boolean): Result<Unit> {
        // If dpMap is null or is not valid JSON, runCatching yields "". A missing key also gives
        // "", because optString returns "" for it. Either way the call fails before any network
        // traffic.
        val dpSwitch = runCatching { JSONObject(d.dpMap).optString("switch") }.getOrDefault("")
        if (dpSwitch.isBlank()) return Result.failure(
            IllegalStateException("لا يوجد تعيين DP للوظيفة «switch» على هذا الجهاز")
        )
        return setDps(d, mapOf(dpSwitch to on))
    }

    /** pct 0..100 → مستوى إضاءة (10..1000). */
    suspend fun brightness(d: TuyaDeviceEntity, pct: Int): Result<Unit> {
        val dpBright = runCatching { JSONObject(d.dpMap).optString("bright") }.getOrDefault("")
        if (dpBright.isBlank()) return Result.failure(
            IllegalStateException("لا يوجد تعيين DP للوظيفة «bright» على هذا الجهاز")
        )
        // The percentage is mapped linearly, e.g. 50 → 10 + 0.5 × 990 = 505, and 0 → 10.
        val value = pctToBright(pct)
        return setDps(d, mapOf(dpBright to value))
    }

    /** cmd ∈ {open, stop, close}. */
    suspend fun curtain(d: TuyaDeviceEntity, cmd: String): Result<Unit> {
        // The command is checked before the DP lookup, so an invalid command fails even on a
        // device with no "control" mapping.
        if (cmd !in setOf("open", "stop", "close")) {
            return Result.failure(IllegalArgumentException("أمر ستارة غير صالح: $cmd"))
        }
        val dpControl = runCatching { JSONObject(d.dpMap).optString("control") }.getOrDefault("")
        if (dpControl.isBlank()) return Result.failure(
            IllegalStateException("لا يوجد تعيين DP للوظيفة «control» على هذا الجهاز")
        )
        return setDps(d, mapOf(dpControl to cmd))
    }

    /** pct 0..100 — موضع الستارة. */
    suspend fun curtainPosition(d: TuyaDeviceEntity, pct: Int): Result<Unit> {
        val dpPercent = runCatching { JSONObject(d.dpMap).optString("percent") }.getOrDefault("")
        if (dpPercent.isBlank()) return Result.failure(
            IllegalStateException("لا يوجد تعيين DP للوظيفة «percent» على هذا الجهاز")
        )
        // Out-of-range values are clamped rather than rejected, e.g. 150 → 100 and -5 → 0.
        return setDps(d, mapOf(dpPercent to pct.coerceIn(0, 100)))
    }

    /** Sends a status query; a non-empty reply marks the device as reachable. */
    suspend fun test(d: TuyaDeviceEntity): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val ip = d.ip ?: throw IllegalStateException("لا يوجد عنوان IP للجهاز — أضِفه من اللوحة")
            val payload = TuyaCodec.encryptControl(d.protocolVersion, d.localKey, queryJson(d))
            // The reply is never decrypted here. Only its emptiness is checked, and a timeout or
            // read error also shows up as an empty reply.
            val reply = roundTrip(ip, TuyaCodec.frame(TuyaCodec.CMD_DP_QUERY, 0x01, payload))
            if (reply.isEmpty()) throw IllegalStateException("لا استجابة من الجهاز على الشبكة")
            dao.touch(d.id, true, System.currentTimeMillis())
        }
    }

    /**
     * Reads the device's current state (command 10) and returns the decrypted "dps" JSON,
     * or the whole decrypted payload when it has no "dps" object.
     */
    suspend fun status(d: TuyaDeviceEntity): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val ip = d.ip ?: throw IllegalStateException("لا يوجد عنوان IP للجهاز — أضِفه من اللوحة")
            val payload = TuyaCodec.encryptControl(d.protocolVersion, d.localKey, queryJson(d))
            val reply = roundTrip(ip, TuyaCodec.frame(TuyaCodec.CMD_DP_QUERY, 0x01, payload))
            if (reply.isEmpty()) throw IllegalStateException("لا استجابة من الجهاز على الشبكة")
            // The device is marked online only once the reply decodes. A null from decode33Payload
            // becomes a failure with no dao update.
            val plain = TuyaCodec.decode33Payload(d.localKey, reply)
                ?: throw IllegalStateException("تعذّر فك قراءة الحالة")
            dao.touch(d.id, true, System.currentTimeMillis())
            // The raw decrypted text is returned when it is not JSON or lacks a "dps" object.
            runCatching { JSONObject(plain).optJSONObject("dps") }.getOrNull()?.toString() ?: plain
        }
    }

    suspend fun setDps(d: TuyaDeviceEntity, dps: Map<String, Any>): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Only setDps checks the protocol version; test and status send with whatever
                // version the device stores.
                if (d.protocolVersion !in SUPPORTED) {
                    throw IllegalArgumentException(
                        "إصدار البروتوكول ${d.protocolVersion} غير مدعوم محليًّا بعد؛ استخدم 3.3 أو 3.1"
                    )
                }
                val ip = d.ip ?: throw IllegalStateException("لا يوجد عنوان IP للجهاز — أضِفه من اللوحة")
                val payload = TuyaCodec.encryptControl(d.protocolVersion, d.localKey, controlJson(d, dps))
                // The reply is discarded, so the call succeeds and touch runs even when the device
                // sent nothing back before the read timeout.
                roundTrip(ip, TuyaCodec.frame(TuyaCodec.CMD_CONTROL, 0x01, payload))
                dao.touch(d.id, true, System.currentTimeMillis())
            }
        }

    // ── helpers ───────────────────────────────────────────────────────────────

    private fun roundTrip(ip: String, packet: ByteArray): ByteArray {
        // use closes the socket on every path. A connect failure or refused connection propagates
        // out of roundTrip to the caller's runCatching. Only a failure during the read is turned
        // into an empty array.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, PORT), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            val out = socket.getOutputStream()
            out.write(packet); out.flush()
            val chunk = ByteArray(1024)
            val buf = ByteArrayOutputStream()
            return runCatching {
                // A single read returns at most 1024 bytes. Any longer reply is cut to the first
                // chunk. A read timeout returns an empty array instead of throwing.
                val n = socket.getInputStream().read(chunk)
                if (n > 0) buf.write(chunk, 0, n)
                buf.toByteArray()
            }.getOrDefault(byteArrayOf())
        }
    }

    /**
     * Values in dps are put as given, so Boolean, Int and String keep their JSON types. devId and
     * uid both carry tuyaDeviceId, and t is Unix seconds as a string.
     */
    private fun controlJson(device: TuyaDeviceEntity, dps: Map<String, Any>): String {
        val dpsObj = JSONObject()
        for ((k, v) in dps) dpsObj.put(k, v)
        return JSONObject()
            .put("devId", device.tuyaDeviceId)
            .put("uid", device.tuyaDeviceId)
            .put("t", (System.currentTimeMillis() / 1000).toString())
            .put("dps", dpsObj)
            .toString()
    }

    /** Status-query JSON (command 10). */
    private fun queryJson(device: TuyaDeviceEntity): String {
        // The query has no dps object. Its gwId and devId both carry tuyaDeviceId.
        return JSONObject()
            .put("gwId", device.tuyaDeviceId)
            .put("devId", device.tuyaDeviceId)
            .put("t", (System.currentTimeMillis() / 1000).toString())
            .toString()
    }

    private fun withDpValue(
        device: TuyaDeviceEntity,
        functionId: String,
        block: (String) -> Result<Unit>
    ): Result<Unit> {
        val dpId = runCatching { JSONObject(device.dpMap).optString(functionId) }.getOrDefault("")
        if (dpId.isBlank()) return Result.failure(
            IllegalStateException("لا يوجد تعيين DP للوظيفة «$functionId» على هذا الجهاز")
        )
        return block(dpId)
    }

    /** Map 0..100 → brightness level 10..1000. */
    private fun pctToBright(pct: Int): Int =
        (10 + (pct.coerceIn(0, 100) / 100.0 * 990)).toInt().coerceIn(10, 1000)

    companion object {
        // The port and both timeouts apply to every roundTrip. The worst case is 5 s to connect
        // plus 4 s waiting for the reply.
        private const val PORT = 6668
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 4_000
        private val SUPPORTED = setOf("3.1", "3.3")
    }
}
