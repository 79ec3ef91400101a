/*
 * Supplies AlarmScheduler objects to Dagger. The factory stores three providers, and get()
 * resolves a Context, a ScheduleRepository and a PrayerRepository from them and passes all three
 * to newInstance, which calls the AlarmScheduler constructor. create is the static way to build
 * the factory from its providers.
 */
package com.lorrozo.app.service;

import android.content.Context;

import com.lorrozo.app.data.PrayerRepository;
import com.lorrozo.app.data.ScheduleRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AlarmScheduler_Factory implements Factory<AlarmScheduler> {
  private final Provider<Context> contextProvider;

  private final Provider<ScheduleRepository> repositoryProvider;

  private final Provider<PrayerRepository> prayerRepositoryProvider;

  public AlarmScheduler_Factory(Provider<Context> contextProvider,
      Provider<ScheduleRepository> repositoryProvider,
      Provider<PrayerRepository> prayerRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.prayerRepositoryProvider = prayerRepositoryProvider;
  }

  @Override
  public AlarmScheduler get() {
    // Every call resolves all three providers again and constructs a new AlarmScheduler, so
    // whether one instance is shared is up to the caller, not this class.
    return newInstance(contextProvider.get(), repositoryProvider.get(), prayerRepositoryProvider.get());
  }

  public static AlarmScheduler_Factory create(Provider<Context> contextProvider,
      Provider<ScheduleRepository> repositoryProvider,
      Provider<PrayerRepository> prayerRepositoryProvider) {
    return new AlarmScheduler_Factory(contextProvider, repositoryProvider, prayerRepositoryProvider);
  }

  public static AlarmScheduler newInstance(Context context, ScheduleRepository repository,
      PrayerRepository prayerRepository) {
    return new AlarmScheduler(context, repository, prayerRepository);
  }
}
