/*
 * Bridges the announce screen to background services: it republishes live state from the speech,
 * push-to-talk and queue components and turns user actions into service start requests with
 * extras. Speech, sound and stop requests all go through SchedulerService rather than playing
 * directly. Push-to-talk is driven in place, with the announcement player told to yield before the
 * microphone starts. Clearing the ViewModel stops push-to-talk.
 */
package com.lorrozo.app.ui.announce

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrozo.app.announce.AnnouncementPlayer
import com.lorrozo.app.announce.AnnouncementQueue
import com.lorrozo.app.audio.PttManager
import com.lorrozo.app.audio.SoundKeyResolver
import com.lorrozo.app.audio.TtsManager
import com.lorrozo.app.data.SoundRepository
import com.lorrozo.app.data.db.SoundAssetEntity
import com.lorrozo.app.service.SchedulerService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

/**
 * Manual speech / sound announcements, started through the [SchedulerService].
 * Text announcements carry the priority flag. Push-to-talk runs via [PttManager].
 */
@HiltViewModel
class AnnounceViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    soundRepository: SoundRepository,
    private val ttsManager: TtsManager,
    private val pttManager: PttManager,
    announcementQueue: AnnouncementQueue,
    private val announcementPlayer: AnnouncementPlayer
) : ViewModel() {

    val ttsStatus = ttsManager.status
    val isSpeaking = ttsManager.isSpeaking
    val isPttActive = pttManager.isActive
    val queuedCount = announcementQueue.size

    /**
     * The repository query keeps running for 5 seconds after the last collector leaves, so a brief
     * gap such as a rotation does not restart it; collectors see an empty list until the first
     * emission.
     */
    val sounds = soundRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList<SoundAssetEntity>())

    fun announceTts(text: String, delayMin: Int) {
        // Blank or whitespace-only text starts nothing; sound requests have no matching check.
        if (text.isBlank()) return
        SchedulerService.start(context, SchedulerService.ACTION_ANNOUNCE_TTS) {
            putExtra(SchedulerService.EXTRA_TEXT, text)
            putExtra(SchedulerService.EXTRA_DELAY_MIN, delayMin)
            putExtra(SchedulerService.EXTRA_PRIORITY, true)
        }
    }

    fun announceSound(assetId: Long, delayMin: Int) {
        SchedulerService.start(context, SchedulerService.ACTION_ANNOUNCE_SOUND) {
            // The service receives a key derived from the asset id by SoundKeyResolver, not the
            // raw id.
            putExtra(SchedulerService.EXTRA_SOUND_KEY, SoundKeyResolver.assetKey(assetId))
            putExtra(SchedulerService.EXTRA_DELAY_MIN, delayMin)
        }
    }

    fun stopAll() {
        // Stopping is also routed through the service, so it reaches playback the service started.
        SchedulerService.start(context, SchedulerService.ACTION_STOP_SOUND)
    }

    fun startPtt() {
        // The player yields first so queued playback gives way before push-to-talk begins.
        announcementPlayer.yieldForPtt()
        pttManager.start()
    }
    fun stopPtt() = pttManager.stop()

    override fun onCleared() {
        // Push-to-talk is stopped here so it does not keep running after the screen's ViewModel is
        // gone.
        pttManager.stop()
        super.onCleared()
    }
}
