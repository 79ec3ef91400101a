/*
 * Plays bell sounds, either built-in by key or from any URI, through one lazily created ExoPlayer
 * that uses alarm usage, a local wake lock and no audio focus handling. isMuted blocks playUri,
 * isPlaying mirrors the player, and isBusy rises when playback is requested. isBusy falls on end,
 * idle, error, stop or release. Each play replaces the previous sound rather than queueing after
 * it.
 */
package com.lorrozo.app.audio

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.lorrozo.app.domain.BuiltInSounds
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class BellPlayer @Inject constructor(@ApplicationContext private val context: Context) {

    private var player: ExoPlayer? = null

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy

    /**
     * Builds the player on first use and reuses it afterwards; after release the next call builds
     * a new player with a fresh listener.
     */
    private fun obtainPlayer(): ExoPlayer {
        var p = player
        if (p == null) {
            p = ExoPlayer.Builder(context)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_ALARM)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SONIFICATION)
                        .build(),
                    /* handleAudioFocus = */ false,
                )
                .setWakeMode(C.WAKE_MODE_LOCAL)
                .build()
                .also {
                    it.addListener(object : Player.Listener {
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            _isPlaying.value = isPlaying
                        }

                        override fun onPlaybackStateChanged(playbackState: Int) {
                            // Busy clears only on ended or idle and not on pause or buffering, so
                            // isBusy can stay true while isPlaying is false.
                            if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                                _isBusy.value = false
                            }
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            _isBusy.value = false
                        }
                    })
                }
            player = p
        }
        return p
    }

    fun setMuted(muted: Boolean) {
        _isMuted.value = muted
        // Muting also halts any sound in progress; unmuting does not resume it.
        if (muted) stop()
    }

    fun toggleMuted() = setMuted(!_isMuted.value)

    fun play(soundKey: String, volume: Float): Boolean {
        val sound = BuiltInSounds.byKey(soundKey)
        // Builds an android.resource URI from the package name and the sound's resource id.
        val uri = Uri.parse("android.resource://${context.packageName}/${sound.resId}")
        return playUri(uri, volume)
    }

    fun playUri(uri: Uri, volume: Float): Boolean {
        // When muted, nothing plays and the method returns false; otherwise it returns true even
        // if the media later fails to load.
        if (_isMuted.value) return false
        obtainPlayer().apply {
            stop()
            clearMediaItems()
            // Volume is clamped, so 1.5 plays at 1.0 and -0.2 plays at 0.
            setVolume(volume.coerceIn(0f, 1f))
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
            play()
        }
        _isBusy.value = true
        return true
    }

    fun stop() {
        player?.stop()
        _isBusy.value = false
    }

    fun release() {
        player?.release()
        player = null
        _isBusy.value = false
    }
}
