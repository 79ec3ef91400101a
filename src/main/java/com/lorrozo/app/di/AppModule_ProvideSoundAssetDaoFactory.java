package com.lorrozo.app.di;

import com.lorrozo.app.data.db.AppDatabase;
import com.lorrozo.app.data.db.SoundAssetDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies SoundAssetDao through AppModule; nothing is cached here, so each get() asks dbProvider
 * for the database again.
 */
public final class AppModule_ProvideSoundAssetDaoFactory implements Factory<SoundAssetDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideSoundAssetDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SoundAssetDao get() {
    return provideSoundAssetDao(dbProvider.get());
  }

  public static AppModule_ProvideSoundAssetDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideSoundAssetDaoFactory(dbProvider);
  }

  public static SoundAssetDao provideSoundAssetDao(AppDatabase db) {
    // If the module method returns null, this throws NullPointerException instead of handing null
    // to the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSoundAssetDao(db));
  }
}
