/*
 * Backs the sound library screen: it exposes stored sound assets as a state flow, imports sounds
 * from a URI, records announcements, previews assets through the bell player and deletes them.
 * Recording takes two steps: startRecording gives the recorder a new repository file, then
 * stopRecording registers the file the recorder returns.
 */
package com.lorrozo.app.ui.library

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.audio.AnnouncementRecorder
import com.lorrozo.app.audio.BellPlayer
import com.lorrozo.app.data.SoundRepository
import com.lorrozo.app.data.db.SoundAssetEntity
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SoundLibraryViewModel @Inject constructor(
    private val soundRepository: SoundRepository,
    private val recorder: AnnouncementRecorder,
    private val bellPlayer: BellPlayer
) : ViewModel() {

    /**
     * Starts empty and keeps collecting for 5 seconds after the last subscriber leaves, so a quick
     * configuration change does not restart the query.
     */
    val assets = soundRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val isRecording = recorder.isRecording

    private var recordingFile: File? = null

    /** The last import's error, shown under the import button; null when it succeeded. */
    val importError = MutableStateFlow<String?>(null)

    fun import(uri: Uri, category: String) {
        viewModelScope.launch {
            // Cleared before each attempt so an old message does not stay after a later success.
            importError.value = null
            // Any exception becomes the error text, and one without a message gets a fixed
            // fallback string.
            runCatching { soundRepository.importFromUri(uri, category) }
                .onFailure { importError.value = it.message ?: "خطأ" }
        }
    }

    fun startRecording(): Boolean {
        val file = soundRepository.newRecordingFile()
        recordingFile = file
        return recorder.start(file)
    }

    fun stopRecording(name: String) {
        // When the recorder returns no file, nothing is registered.
        val file = recorder.stop() ?: return
        viewModelScope.launch {
            // A blank name becomes a label with the Unix time in seconds, e.g. 1700000000123 ms
            // gives 1700000000.
            val finalName = if (name.isNotBlank()) name else "تسجيل ${System.currentTimeMillis() / 1000}"
            soundRepository.registerRecording(file, finalName)
        }
    }

    fun cancelRecording() { recorder.cancel() }

    fun preview(asset: SoundAssetEntity) {
        bellPlayer.playUri(Uri.fromFile(File(asset.filePath)), 1f)
    }

    fun stopPreview() { bellPlayer.stop() }

    fun delete(asset: SoundAssetEntity) {
        viewModelScope.launch { soundRepository.delete(asset) }
    }
}
