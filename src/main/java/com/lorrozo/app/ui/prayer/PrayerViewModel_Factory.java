/*
 * Builds PrayerViewModel instances for Dagger from a Context provider and a PrayerRepository
 * provider. Each get call resolves both providers and forwards them to newInstance, which runs the
 * constructor. create returns a factory over the given providers, while newInstance takes ready
 * values directly.
 */
package com.lorrozo.app.ui.prayer;

import android.content.Context;

import com.lorrozo.app.data.PrayerRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrayerViewModel_Factory implements Factory<PrayerViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<PrayerRepository> repositoryProvider;

  public PrayerViewModel_Factory(Provider<Context> contextProvider,
      Provider<PrayerRepository> repositoryProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PrayerViewModel get() {
    return newInstance(contextProvider.get(), repositoryProvider.get());
  }

  public static PrayerViewModel_Factory create(Provider<Context> contextProvider,
      Provider<PrayerRepository> repositoryProvider) {
    return new PrayerViewModel_Factory(contextProvider, repositoryProvider);
  }

  public static PrayerViewModel newInstance(Context context, PrayerRepository repository) {
    return new PrayerViewModel(context, repository);
  }
}
