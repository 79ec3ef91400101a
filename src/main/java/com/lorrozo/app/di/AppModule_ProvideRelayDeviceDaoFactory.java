package com.lorrozo.app.di;

import com.lorrozo.app.data.db.AppDatabase;
import com.lorrozo.app.data.db.RelayDeviceDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies RelayDeviceDao through AppModule; holds no instance, so every get() fetches the
 * database from dbProvider again.
 */
public final class AppModule_ProvideRelayDeviceDaoFactory implements Factory<RelayDeviceDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideRelayDeviceDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RelayDeviceDao get() {
    return provideRelayDeviceDao(dbProvider.get());
  }

  public static AppModule_ProvideRelayDeviceDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideRelayDeviceDaoFactory(dbProvider);
  }

  public static RelayDeviceDao provideRelayDeviceDao(AppDatabase db) {
    // A null RelayDeviceDao from the module fails here with NullPointerException rather than
    // reaching an injected field.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRelayDeviceDao(db));
  }
}
