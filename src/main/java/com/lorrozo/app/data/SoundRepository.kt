/*
 * Keeps audio files in a private "sounds" folder and records each one as a row through the DAO.
 * importFromUri reads the document's display name, sanitizes it, picks a free file name, copies
 * the bytes, measures the duration and inserts a row. For recordings, the caller first gets a path
 * from newRecordingFile, writes the audio there, then calls registerRecording. delete removes the
 * file before the row.
 */
package com.lorrozo.app.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import com.lorrozo.app.data.db.SoundAssetDao
import com.lorrozo.app.data.db.SoundAssetEntity
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Manages audio assets: imported files and recorded announcements.  Files live in the
 * app's private files directory.
 */
@Singleton
class SoundRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dao: SoundAssetDao,
) {

    /**
     * A getter, so mkdirs runs on every access and the folder is recreated before any file is
     * placed in it.
     */
    private val soundsDir: File
        get() = File(context.filesDir, "sounds").apply { mkdirs() }

    fun observeAll(): Flow<List<SoundAssetEntity>> = dao.observeAll()

    suspend fun getById(id: Long): SoundAssetEntity? = dao.getById(id)

    /**
     * Import a file from a document URI.
     * @param category category name stored with the asset.
     */
    suspend fun importFromUri(uri: Uri, category: String): Long = withContext(Dispatchers.IO) {
        val displayName = queryDisplayName(uri) ?: "sound-${System.currentTimeMillis()}"
        // Anything other than word characters, dot, hyphen, space or the U+0600–U+06FF range
        // becomes an underscore, so "a/b?.mp3" becomes "a_b_.mp3".
        val safeName = displayName.replace(Regex("[^\\w.\\-\\u0600-\\u06FF ]"), "_")
        val target = uniqueFile(safeName)
        val input = context.contentResolver.openInputStream(uri) ?: error("cannot open $uri")
        input.use { stream -> FileOutputStream(target).use { output -> stream.copyTo(output) } }
        dao.insert(
            SoundAssetEntity(
                name = displayName.substringBeforeLast('.'),
                category = category,
                filePath = target.absolutePath,
                durationMs = probeDuration(target),
            ),
        )
    }

    /** Register an already-written recording (see [newRecordingFile]). */
    suspend fun registerRecording(file: File, name: String): Long = withContext(Dispatchers.IO) {
        dao.insert(
            SoundAssetEntity(
                name = name,
                category = SoundCategories.ANNOUNCEMENT,
                filePath = file.absolutePath,
                durationMs = probeDuration(file),
            ),
        )
    }

    fun newRecordingFile(): File = uniqueFile("recording-${System.currentTimeMillis()}.m4a")

    suspend fun delete(asset: SoundAssetEntity): Unit = withContext(Dispatchers.IO) {
        File(asset.filePath).delete()
        dao.delete(asset.id)
    }

    /**
     * Adds -1, -2, … before the extension, always built from the original name, until no file
     * exists. If "beep.mp3" is taken, the result is "beep-1.mp3"; a dotless "beep" becomes
     * "beep-1.dat".
     */
    private fun uniqueFile(name: String): File {
        var candidate = File(soundsDir, name)
        var counter = 1
        while (candidate.exists()) {
            candidate = File(
                soundsDir,
                "${name.substringBeforeLast('.')}-$counter.${name.substringAfterLast('.', "dat")}",
            )
            counter++
        }
        return candidate
    }

    private fun queryDisplayName(uri: Uri): String? =
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * A missing duration key or any exception yields 0 instead of failing the import or
     * registration.
     */
    private fun probeDuration(file: File): Long = runCatching {
        MediaMetadataRetriever().use { retriever ->
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        }
    }.getOrDefault(0L)
}
