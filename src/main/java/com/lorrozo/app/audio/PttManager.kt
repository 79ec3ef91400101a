package com.lorrozo.app.audio

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Push-to-talk: while active, the microphone is played live to the speaker on the alarm stream,
 * from a background thread that copies AudioRecord buffers into an AudioTrack.
 */
@Singleton
class PttManager @Inject constructor() {

    private val _isActive = MutableStateFlow(false)
    val isActive: StateFlow<Boolean> = _isActive

    @Volatile private var thread: Thread? = null

    /** Starts the live loop; a second call while active does nothing. */
    @SuppressLint("MissingPermission")
    fun start() {
        if (thread != null) return
        _isActive.value = true
        val t = Thread({
            // Any setup or I/O failure ends the loop; the finally block releases both ends.
            var rec: AudioRecord? = null
            var track: AudioTrack? = null
            try {
                val inBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING)
                val outBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, ENCODING)
                rec = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, ENCODING, inBuf.coerceAtLeast(MIN_BUFFER))
                track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                        .setEncoding(ENCODING).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(outBuf.coerceAtLeast(MIN_BUFFER))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                rec.startRecording()
                track.play()
                val buf = ByteArray(inBuf.coerceAtLeast(MIN_BUFFER))
                while (_isActive.value) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n < 0) break
                    if (n > 0) track.write(buf, 0, n)
                }
            } catch (_: Exception) {
                // No microphone or no permission: push-to-talk simply ends.
            } finally {
                runCatching { rec?.stop() }; rec?.release()
                runCatching { track?.stop() }; track?.release()
                _isActive.value = false
                thread = null
            }
        }, "ptt")
        thread = t
        t.start()
    }

    /** Ends the live loop; the thread releases the microphone and speaker as it exits. */
    fun stop() {
        _isActive.value = false
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val MIN_BUFFER = 2_048
    }
}
