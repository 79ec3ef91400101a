/*
 * Turns a pickup command's JSON payload into either a ready PickupCall or an ERROR result to
 * report: parse requires a non-blank string text, then fills request ids, gate and repeat with
 * defaults and limits.
 */
package com.lorrozo.app.data.cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

object PickupCallParser {
    const val TYPE = "pickup_call"
    const val MAX_TEXT = 3900
    const val MAX_REPEAT = 3
    private val json = Json { ignoreUnknownKeys = true }

    sealed interface Parsed {
        data class Ok(val call: PickupCall) : Parsed
        data class Invalid(val result: CloudCommandResult) : Parsed
    }

    /** A malformed pickup call is reported back as an ERROR result. */
    fun parse(commandId: Long, payloadJson: String?): Parsed {
        // A null payload becomes an empty object, so it fails later as missing text; broken or
        // non-object JSON fails here.
        val payload = runCatching { json.parseToJsonElement(payloadJson ?: "{}").jsonObject }
            .getOrNull()
            ?: return Parsed.Invalid(CommandResults.error(commandId, "bad pickup payload"))
        // Whitespace runs collapse, so "  Gate\n 2 " becomes "Gate 2".
        val text = (payload["text"] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            .orEmpty()
        if (text.isBlank()) {
            return Parsed.Invalid(CommandResults.error(commandId, "pickup text missing"))
        }

        val requestIds = (payload["request_ids"] as? JsonArray)
            ?.mapNotNull { el -> (el as? JsonPrimitive)?.content?.trim()?.takeIf { it.isNotEmpty() && it != "null" } }
            .orEmpty()
        // A JSON null's content is "null", hence that filter.
        val gate = (payload["gate"] as? JsonPrimitive)?.content?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: "1"
        val repeatRaw = (payload["repeat"] as? JsonPrimitive)
        // Fractions truncate, so 2.7 or "2.7" gives 2; anything unreadable gives 0, then 0..3
        // clamping turns 5 into 3.
        val repeat = repeatRaw?.intOrNull ?: repeatRaw?.content?.toDoubleOrNull()?.toInt() ?: 0

        return Parsed.Ok(
            PickupCall(
                commandId = commandId,
                requestIds = requestIds,
                text = text.take(MAX_TEXT),
                gate = gate,
                repeat = repeat.coerceIn(0, MAX_REPEAT),
            ),
        )
    }

}
