/*
 * Sends JSON POST requests to two cloud functions and turns their JSON replies into result
 * objects. Both activate and sync build a payload, address it through functionsUrl and hand the
 * request to call. The call runs on the IO dispatcher and throws when the HTTP status is not
 * successful. Besides the handshake fields, sync uploads execution logs and command results, then
 * parses the optional config, the pending commands, the device list and the signed sound links.
 * One OkHttpClient is shared by every call of this singleton.
 */
package com.lorrozo.app.data.cloud

import com.lorrozo.app.data.db.ExecutionLogEntity
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Тонкий клиент к облачным функциям (`activate` и `sync`).
 * Адрес: `{baseUrl}/functions/v1/{функция}`; при синхронизации
 * устройство передаёт заголовок `x-device-key`.
 */
@Singleton
class CloudApi @Inject constructor() {

    /**
     * Connecting gives up after 10 s and reading after 20 s; a timeout surfaces as an exception
     * thrown out of execute in call.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    internal val jsonType = "application/json; charset=utf-8".toMediaType()

    internal fun functionsUrl(baseUrl: String, name: String): String =
        baseUrl.trimEnd('/') + "/functions/v1/" + name

    /**
     * Blocking, so both callers wrap it in withContext(Dispatchers.IO); it returns the parsed body
     * on a 2xx status and throws otherwise.
     */
    internal fun call(request: Request): JSONObject {
        http.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A body that is not a JSON object, such as an empty reply or an HTML error page,
            // becomes an empty object. The status check below still runs, and on success the
            // callers' getString then fails with JSONException.
            val json = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
            if (!resp.isSuccessful) {
                // The server's "error" text becomes the message; without it the message reads like
                // "HTTP 502".
                throw IllegalStateException(json.optString("error", "HTTP ${resp.code}"))
            }
            return json
        }
    }

    /** Активация кодом. Бросает исключение с текстом ошибки сервера. */
    suspend fun activate(
        baseUrl: String, code: String, deviceName: String, appVersion: String
    ): ActivationResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("code", code)
            .put("deviceName", deviceName)
            .put("appVersion", appVersion)
        val req = Request.Builder()
            .url(functionsUrl(baseUrl, "activate"))
            .post(payload.toString().toRequestBody(jsonType))
            .build()
        // deviceKey and schoolName are read with getString, so a reply missing either key throws
        // JSONException instead of returning a result.
        val r = call(req)
        // optString gives "" for a missing key and the text "null" for JSON null, so the filter
        // maps both cases to Kotlin null.
        ActivationResult(
            deviceKey = r.getString("deviceKey"),
            schoolId = r.optString("schoolId").takeIf { it.isNotBlank() && it != "null" },
            schoolName = r.getString("schoolName"),
            plan = r.optString("plan", "basic"),
            subscriptionUntil = r.optString("subscriptionUntil")
                .takeIf { it.isNotBlank() && it != "null" },
            license = r.optString("license").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /** Синхронизация. Бросает исключение при ошибке сети/авторизации. */
    suspend fun sync(
        baseUrl: String,
        deviceKey: String,
        configVersion: Int,
        appVersion: String,
        logs: List<ExecutionLogEntity>,
        commandResults: List<CloudCommandResult>,
        wantSounds: Boolean = false
    ): SyncResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("configVersion", configVersion)
            .put("wantSounds", wantSounds)
            .put("appVersion", appVersion)
            .put("logs", JSONArray().apply {
                // Missing executedAt and error are written as JSONObject.NULL, because org.json
                // drops a key that is put with a Kotlin null; the server therefore always sees
                // every field.
                logs.forEach { log ->
                    put(
                        JSONObject()
                            .put("eventName", log.eventName)
                            .put("plannedAt", log.plannedAt)
                            .put("executedAt", log.executedAt ?: JSONObject.NULL)
                            .put("status", log.status)
                            .put("error", log.error ?: JSONObject.NULL)
                    )
                }
            })
            .put("commandResults", JSONArray().apply {
                // Each result is sent with the same id it had as a CloudCommand, with a missing
                // error encoded as JSON null.
                commandResults.forEach { r ->
                    put(
                        JSONObject()
                            .put("id", r.id)
                            .put("status", r.status)
                            .put("error", r.error ?: JSONObject.NULL)
                    )
                }
            })

        // The device key goes in a header rather than in the body; a rejected key comes back
        // through call as an exception.
        val req = Request.Builder()
            .url(functionsUrl(baseUrl, "sync"))
            .header("x-device-key", deviceKey)
            .post(payload.toString().toRequestBody(jsonType))
            .build()
        val r = call(req)

        // With no config object both config fields are null; when it is present, it must hold an
        // int "version" and an object "payload", or getInt/getJSONObject throw.
        val config = r.optJSONObject("config")
        val commands = mutableListOf<CloudCommand>()
        val arr = r.optJSONArray("commands") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            // A command without a payload is parsed against an empty object, giving text "", delay
            // 0 and null device, action and value.
            val p = c.optJSONObject("payload") ?: JSONObject()
            // value is null only when the key is absent; a present but non-numeric value becomes 0
            // through optInt.
            commands += CloudCommand(
                id = c.getLong("id"),
                type = c.getString("type"),
                text = p.optString("text"),
                delayMin = p.optInt("delay", 0),
                deviceId = p.optString("tuyaDeviceId").takeIf { it.isNotBlank() },
                action = p.optString("action").takeIf { it.isNotBlank() },
                value = if (p.has("value")) p.optInt("value") else null,
                payloadJson = p.toString(),
            )
        }

        val tuyaDevices = mutableListOf<CloudTuyaDevice>()
        val td = r.optJSONArray("tuyaDevices") ?: JSONArray()
        for (i in 0 until td.length()) {
            val d = td.getJSONObject(i)
            // Missing fields fall back to category "switch", protocol "3.3" and dp_map "{}", while
            // tuya_device_id and local_key fall back to "".
            tuyaDevices += CloudTuyaDevice(
                id = d.getString("id"),
                name = d.optString("name"),
                category = d.optString("category", "switch"),
                tuyaDeviceId = d.optString("tuya_device_id"),
                localKey = d.optString("local_key"),
                ip = d.optString("ip").takeIf { it.isNotBlank() && it != "null" },
                protocolVersion = d.optString("protocol_version", "3.3"),
                dpMap = d.optJSONObject("dp_map")?.toString() ?: "{}",
                sectionId = d.optString("section_id").takeIf { it.isNotBlank() && it != "null" },
            )
        }

        // Подписанные ссылки на звуки. Берём только https.
        val sounds = mutableListOf<CloudSoundUrl>()
        val so = r.optJSONArray("sounds") ?: JSONArray()
        for (i in 0 until so.length()) {
            // Entries that are not objects are skipped rather than failing the whole sync.
            val s = so.optJSONObject(i) ?: continue
            val soundPath = s.optString("url")
            val signed = s.optString("signedUrl")
            if (soundPath.isNotBlank() && signed.startsWith("https://")) {
                sounds += CloudSoundUrl(soundPath, signed)
            }
        }

        // active defaults to true when the key is missing, and a missing schoolName throws.
        SyncResult(
            schoolName = r.getString("schoolName"),
            plan = r.optString("plan", "basic"),
            subscriptionUntil = r.optString("subscriptionUntil")
                .takeIf { it.isNotBlank() && it != "null" },
            active = r.optBoolean("active", true),
            schoolId = r.optString("schoolId").takeIf { it.isNotBlank() && it != "null" },
            sectionId = r.optString("sectionId").takeIf { it.isNotBlank() && it != "null" },
            configVersion = config?.getInt("version"),
            configPayload = config?.getJSONObject("payload")?.toString(),
            commands = commands,
            tuyaDevices = tuyaDevices,
            license = r.optString("license").takeIf { it.isNotBlank() && it != "null" },
            sounds = sounds,
        )
    }
}
