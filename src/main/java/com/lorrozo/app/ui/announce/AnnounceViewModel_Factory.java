/*
 * Creates AnnounceViewModel instances from six providers, for the Context, SoundRepository,
 * TtsManager, PttManager, AnnouncementQueue and AnnouncementPlayer. The constructor takes these in
 * a fixed order. Each get call reads every provider once before handing the results to
 * newInstance, so each view model receives whatever the providers return at that moment.
 */
package com.lorrozo.app.ui.announce;

import android.content.Context;

import com.lorrozo.app.announce.AnnouncementPlayer;
import com.lorrozo.app.announce.AnnouncementQueue;
import com.lorrozo.app.audio.PttManager;
import com.lorrozo.app.audio.TtsManager;
import com.lorrozo.app.data.SoundRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AnnounceViewModel_Factory implements Factory<AnnounceViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SoundRepository> soundRepositoryProvider;

  private final Provider<TtsManager> ttsManagerProvider;

  private final Provider<PttManager> pttManagerProvider;

  private final Provider<AnnouncementQueue> announcementQueueProvider;

  private final Provider<AnnouncementPlayer> announcementPlayerProvider;

  public AnnounceViewModel_Factory(Provider<Context> contextProvider,
      Provider<SoundRepository> soundRepositoryProvider, Provider<TtsManager> ttsManagerProvider,
      Provider<PttManager> pttManagerProvider,
      Provider<AnnouncementQueue> announcementQueueProvider,
      Provider<AnnouncementPlayer> announcementPlayerProvider) {
    this.contextProvider = contextProvider;
    this.soundRepositoryProvider = soundRepositoryProvider;
    this.ttsManagerProvider = ttsManagerProvider;
    this.pttManagerProvider = pttManagerProvider;
    this.announcementQueueProvider = announcementQueueProvider;
    this.announcementPlayerProvider = announcementPlayerProvider;
  }

  @Override
  public AnnounceViewModel get() {
    // Argument order here must match the AnnounceViewModel constructor that newInstance calls.
    // Java evaluates the providers left to right, so any work done while resolving them happens in
    // that order.
    return newInstance(contextProvider.get(), soundRepositoryProvider.get(), ttsManagerProvider.get(), pttManagerProvider.get(), announcementQueueProvider.get(), announcementPlayerProvider.get());
  }

  /**
   * create only wraps the providers without reading them, so no dependency is resolved until get
   * is called.
   */
  public static AnnounceViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SoundRepository> soundRepositoryProvider, Provider<TtsManager> ttsManagerProvider,
      Provider<PttManager> pttManagerProvider,
      Provider<AnnouncementQueue> announcementQueueProvider,
      Provider<AnnouncementPlayer> announcementPlayerProvider) {
    return new AnnounceViewModel_Factory(contextProvider, soundRepositoryProvider, ttsManagerProvider, pttManagerProvider, announcementQueueProvider, announcementPlayerProvider);
  }

  /**
   * Static path for callers that already hold all six objects and want to skip the providers.
   */
  public static AnnounceViewModel newInstance(Context context, SoundRepository soundRepository,
      TtsManager ttsManager, PttManager pttManager, AnnouncementQueue announcementQueue,
      AnnouncementPlayer announcementPlayer) {
    return new AnnounceViewModel(context, soundRepository, ttsManager, pttManager, announcementQueue, announcementPlayer);
  }
}
