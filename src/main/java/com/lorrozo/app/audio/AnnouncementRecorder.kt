/*
 * Records microphone audio to a given file as AAC in MPEG-4 and exposes a recording flag. Only one
 * recording exists at a time: start first discards any previous recording and its file. Every stop
 * path goes through stopInternal, which releases the recorder and clears the file and flag.
 */
package com.lorrozo.app.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class AnnouncementRecorder @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    private var recorder: MediaRecorder? = null
    private var currentFile: File? = null

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording

    fun start(target: File): Boolean {
        stopInternal(deleteFile = true)
        val started = runCatching {
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }
            recorder = r
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(128_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(target.absolutePath)
            r.prepare()
            r.start()
            currentFile = target
            _isRecording.value = true
        }.onFailure { stopInternal(deleteFile = false) }
        // Returns false when any setup step throws; the recorder is then released and the state
        // reset, so the file and recording flag are only set after start() succeeds.
        return started.isSuccess
    }

    fun stop(): File? {
        val file = currentFile
        stopInternal(deleteFile = false)
        // A missing or zero-length file yields null, so a recording that wrote no audio is never
        // returned.
        return file?.takeIf { it.exists() && it.length() > 0L }
    }

    fun cancel() = stopInternal(deleteFile = true)

    private fun stopInternal(deleteFile: Boolean) {
        // Stop and release are wrapped separately, so release still runs when MediaRecorder's stop
        // throws, as it does when no audio was captured.
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        // Only cancel and a new start delete the file; stop and setup failures leave it in place.
        if (deleteFile) currentFile?.delete()
        currentFile = null
        _isRecording.value = false
    }
}
