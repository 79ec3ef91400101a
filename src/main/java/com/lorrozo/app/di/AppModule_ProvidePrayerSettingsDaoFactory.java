package com.lorrozo.app.di;

import com.lorrozo.app.data.db.AppDatabase;
import com.lorrozo.app.data.db.PrayerSettingsDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies PrayerSettingsDao through AppModule; holds no instance, so every get() fetches the
 * database from dbProvider again.
 */
public final class AppModule_ProvidePrayerSettingsDaoFactory implements Factory<PrayerSettingsDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvidePrayerSettingsDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public PrayerSettingsDao get() {
    return providePrayerSettingsDao(dbProvider.get());
  }

  public static AppModule_ProvidePrayerSettingsDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvidePrayerSettingsDaoFactory(dbProvider);
  }

  public static PrayerSettingsDao providePrayerSettingsDao(AppDatabase db) {
    // A null PrayerSettingsDao from the module fails here with NullPointerException rather than
    // reaching an injected field.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePrayerSettingsDao(db));
  }
}
