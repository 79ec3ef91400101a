package com.lorrozo.app.di;

import com.lorrozo.app.data.db.AppDatabase;
import com.lorrozo.app.data.db.TuyaDeviceDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies TuyaDeviceDao through AppModule; nothing is cached here, so each get() asks dbProvider
 * for the database again.
 */
public final class AppModule_ProvideTuyaDeviceDaoFactory implements Factory<TuyaDeviceDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideTuyaDeviceDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public TuyaDeviceDao get() {
    return provideTuyaDeviceDao(dbProvider.get());
  }

  public static AppModule_ProvideTuyaDeviceDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideTuyaDeviceDaoFactory(dbProvider);
  }

  public static TuyaDeviceDao provideTuyaDeviceDao(AppDatabase db) {
    // If the module method returns null, this throws NullPointerException instead of handing null
    // to the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTuyaDeviceDao(db));
  }
}
