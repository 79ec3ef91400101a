/*
 * Copies a successful sync's school, plan, config, section and licence data into a preferences
 * edit, then records sync timestamps and the last pushed log id. Stored pending command results
 * are decoded, merged with this sync's pending and received lists, and re-encoded as JSON. The
 * repository supplies the decoder, the Json instance and licence storage.
 */
package com.lorrozo.app.data.cloud

import androidx.datastore.preferences.core.MutablePreferences
import com.lorrozo.app.data.db.ExecutionLogEntity
import kotlinx.serialization.builtins.ListSerializer

/** Applies the outcome of a successful sync to the cloud preferences. */
internal class SyncNowEditBlock(
    private val result: SyncResult,
    private val bellSound: String,
    private val sectionLabel: String,
    private val logs: List<ExecutionLogEntity>,
    private val repository: CloudRepository,
    private val pendingCommandResults: List<CloudCommandResult>,
    private val receivedCommandResults: List<CloudCommandResult>,
    private val wantSounds: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[CloudRepository.Keys.SCHOOL_NAME] = result.schoolName
        result.schoolId?.let { p[CloudRepository.Keys.SCHOOL_ID] = it }
        p[CloudRepository.Keys.PLAN] = result.plan
        result.subscriptionUntil?.let { p[CloudRepository.Keys.SUBSCRIPTION_UNTIL] = it }
        result.configVersion?.let { p[CloudRepository.Keys.CONFIG_VERSION] = it }
        result.configPayload?.let { p[CloudRepository.Keys.LAST_PAYLOAD] = it }
        // A null sectionId removes the stored key, unlike the nullable fields above, which keep
        // their previous values.
        result.sectionId?.let { p[CloudRepository.Keys.SECTION_ID] = it }
            ?: p.remove(CloudRepository.Keys.SECTION_ID)
        p[CloudRepository.Keys.SECTION_DEFAULT_SOUND] = bellSound
        // A blank label such as "  " clears the name, so CloudState then shows "".
        if (sectionLabel.isNotBlank()) {
            p[CloudRepository.Keys.SECTION_NAME] = sectionLabel
        } else {
            p.remove(CloudRepository.Keys.SECTION_NAME)
        }
        // An empty logs list leaves the previously pushed id unchanged.
        logs.lastOrNull()?.let { p[CloudRepository.Keys.LAST_PUSHED_LOG_ID] = it.id }
        // Merge the stored pending results with this sync's results, keeping at most 100.
        val mergedResults = CommandResults.mergePending(
            repository.decodeResults(p[CloudRepository.Keys.PENDING_COMMAND_RESULTS]),
            pendingCommandResults,
            receivedCommandResults,
            CloudRepository.MAX_PENDING_COMMAND_RESULTS,
        )
        // An empty merge drops the key rather than storing an empty JSON array.
        if (mergedResults.isEmpty()) {
            p.remove(CloudRepository.Keys.PENDING_COMMAND_RESULTS)
        } else {
            p[CloudRepository.Keys.PENDING_COMMAND_RESULTS] = repository.json
                .encodeToString(ListSerializer(CloudCommandResult.serializer()), mergedResults)
        }
        p[CloudRepository.Keys.LAST_SYNC_AT] = System.currentTimeMillis()
        // The sound time is refreshed when sounds were requested or any arrived; otherwise the
        // previous time stays.
        if (wantSounds || result.sounds.isNotEmpty()) {
            p[CloudRepository.Keys.LAST_SOUNDS_AT] = System.currentTimeMillis()
        }
        repository.storeLicense(p, result.license)
        p.remove(CloudRepository.Keys.LAST_ERROR)
    }
}
