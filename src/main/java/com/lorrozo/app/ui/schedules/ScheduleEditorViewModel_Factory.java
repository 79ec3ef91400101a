/*
 * Builds ScheduleEditorViewModel instances for Dagger. It holds one provider per constructor
 * dependency and resolves all five only when get is called. create wraps the providers in a
 * factory, and get pulls a value from each provider in turn and passes them to newInstance.
 * newInstance calls the view model constructor directly, so callers that already hold resolved
 * dependencies can skip the providers.
 */
package com.lorrozo.app.ui.schedules;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.lorrozo.app.data.ScheduleRepository;
import com.lorrozo.app.data.SoundRepository;
import com.lorrozo.app.data.db.RelayDeviceDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ScheduleEditorViewModel_Factory implements Factory<ScheduleEditorViewModel> {
  /**
   * Providers are stored instead of values, so nothing is looked up until a view model is
   * requested.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ScheduleRepository> repositoryProvider;

  private final Provider<SoundRepository> soundRepositoryProvider;

  private final Provider<RelayDeviceDao> relayDeviceDaoProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public ScheduleEditorViewModel_Factory(Provider<Context> contextProvider,
      Provider<ScheduleRepository> repositoryProvider,
      Provider<SoundRepository> soundRepositoryProvider,
      Provider<RelayDeviceDao> relayDeviceDaoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.soundRepositoryProvider = soundRepositoryProvider;
    this.relayDeviceDaoProvider = relayDeviceDaoProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ScheduleEditorViewModel get() {
    // Each call asks every provider again and returns a new view model. Arguments go in the
    // constructor's parameter order: context, schedule repository, sound repository, relay device
    // dao, then saved state handle.
    return newInstance(contextProvider.get(), repositoryProvider.get(), soundRepositoryProvider.get(), relayDeviceDaoProvider.get(), savedStateHandleProvider.get());
  }

  public static ScheduleEditorViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ScheduleRepository> repositoryProvider,
      Provider<SoundRepository> soundRepositoryProvider,
      Provider<RelayDeviceDao> relayDeviceDaoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ScheduleEditorViewModel_Factory(contextProvider, repositoryProvider, soundRepositoryProvider, relayDeviceDaoProvider, savedStateHandleProvider);
  }

  public static ScheduleEditorViewModel newInstance(Context context,
      ScheduleRepository repository, SoundRepository soundRepository,
      RelayDeviceDao relayDeviceDao, SavedStateHandle savedStateHandle) {
    return new ScheduleEditorViewModel(context, repository, soundRepository, relayDeviceDao, savedStateHandle);
  }
}
