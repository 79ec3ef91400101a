/*
 * Builds ThemeViewModel instances for Dagger from a single PrayerRepository provider, which is
 * resolved only when get is called. newInstance calls the constructor directly.
 */
package com.lorrozo.app.ui.theme;

import com.lorrozo.app.data.PrayerRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ThemeViewModel_Factory implements Factory<ThemeViewModel> {
  private final Provider<PrayerRepository> prayerRepositoryProvider;

  public ThemeViewModel_Factory(Provider<PrayerRepository> prayerRepositoryProvider) {
    this.prayerRepositoryProvider = prayerRepositoryProvider;
  }

  @Override
  public ThemeViewModel get() {
    // Each call asks the provider again and returns a new view model, so two calls never share
    // one.
    return newInstance(prayerRepositoryProvider.get());
  }

  public static ThemeViewModel_Factory create(
      Provider<PrayerRepository> prayerRepositoryProvider) {
    return new ThemeViewModel_Factory(prayerRepositoryProvider);
  }

  public static ThemeViewModel newInstance(PrayerRepository prayerRepository) {
    return new ThemeViewModel(prayerRepository);
  }
}
