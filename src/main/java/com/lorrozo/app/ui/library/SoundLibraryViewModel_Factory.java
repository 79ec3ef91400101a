/*
 * Builds SoundLibraryViewModel instances for Dagger from providers of the sound repository, the
 * announcement recorder and the bell player. Each get call resolves all three providers and hands
 * them, in that order, to newInstance, which calls the constructor. create is the static way to
 * get a factory holding the same providers.
 */
package com.lorrozo.app.ui.library;

import com.lorrozo.app.audio.AnnouncementRecorder;
import com.lorrozo.app.audio.BellPlayer;
import com.lorrozo.app.data.SoundRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SoundLibraryViewModel_Factory implements Factory<SoundLibraryViewModel> {
  private final Provider<SoundRepository> soundRepositoryProvider;

  private final Provider<AnnouncementRecorder> recorderProvider;

  private final Provider<BellPlayer> bellPlayerProvider;

  public SoundLibraryViewModel_Factory(Provider<SoundRepository> soundRepositoryProvider,
      Provider<AnnouncementRecorder> recorderProvider,
      Provider<BellPlayer> bellPlayerProvider) {
    this.soundRepositoryProvider = soundRepositoryProvider;
    this.recorderProvider = recorderProvider;
    this.bellPlayerProvider = bellPlayerProvider;
  }

  @Override
  public SoundLibraryViewModel get() {
    // The providers are queried on every call, so each get returns a new view model even when the
    // dependencies it receives are reused.
    return newInstance(soundRepositoryProvider.get(), recorderProvider.get(), bellPlayerProvider.get());
  }

  public static SoundLibraryViewModel_Factory create(
      Provider<SoundRepository> soundRepositoryProvider,
      Provider<AnnouncementRecorder> recorderProvider,
      Provider<BellPlayer> bellPlayerProvider) {
    return new SoundLibraryViewModel_Factory(soundRepositoryProvider, recorderProvider, bellPlayerProvider);
  }

  public static SoundLibraryViewModel newInstance(SoundRepository soundRepository,
      AnnouncementRecorder recorder, BellPlayer bellPlayer) {
    return new SoundLibraryViewModel(soundRepository, recorder, bellPlayer);
  }
}
