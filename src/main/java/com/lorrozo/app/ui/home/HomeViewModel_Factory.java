/*
 * Builds HomeViewModel instances for Dagger from five providers. The constructor or create stores
 * the providers, and each get call pulls one value from every provider and passes them, in fixed
 * order, to newInstance, which calls the HomeViewModel constructor. Callers that already hold the
 * five values can call newInstance directly and skip the providers.
 */
package com.lorrozo.app.ui.home;

import android.content.Context;

import com.lorrozo.app.audio.BellPlayer;
import com.lorrozo.app.data.PrayerRepository;
import com.lorrozo.app.data.ScheduleRepository;
import com.lorrozo.app.data.cloud.CloudRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ScheduleRepository> repositoryProvider;

  private final Provider<PrayerRepository> prayerRepositoryProvider;

  private final Provider<CloudRepository> cloudRepositoryProvider;

  private final Provider<BellPlayer> bellPlayerProvider;

  public HomeViewModel_Factory(Provider<Context> contextProvider,
      Provider<ScheduleRepository> repositoryProvider,
      Provider<PrayerRepository> prayerRepositoryProvider,
      Provider<CloudRepository> cloudRepositoryProvider,
      Provider<BellPlayer> bellPlayerProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.prayerRepositoryProvider = prayerRepositoryProvider;
    this.cloudRepositoryProvider = cloudRepositoryProvider;
    this.bellPlayerProvider = bellPlayerProvider;
  }

  @Override
  public HomeViewModel get() {
    // Every provider is asked again on each call, so each call makes a new HomeViewModel. Whether
    // the repositories and player are shared between view models depends on how those providers
    // are scoped.
    return newInstance(contextProvider.get(), repositoryProvider.get(), prayerRepositoryProvider.get(), cloudRepositoryProvider.get(), bellPlayerProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ScheduleRepository> repositoryProvider,
      Provider<PrayerRepository> prayerRepositoryProvider,
      Provider<CloudRepository> cloudRepositoryProvider,
      Provider<BellPlayer> bellPlayerProvider) {
    // Arguments keep the constructor's order. The five providers have distinct type arguments, so
    // swapping any two fails to compile.
    return new HomeViewModel_Factory(contextProvider, repositoryProvider, prayerRepositoryProvider, cloudRepositoryProvider, bellPlayerProvider);
  }

  public static HomeViewModel newInstance(Context context, ScheduleRepository repository,
      PrayerRepository prayerRepository, CloudRepository cloudRepository, BellPlayer bellPlayer) {
    return new HomeViewModel(context, repository, prayerRepository, cloudRepository, bellPlayer);
  }
}
