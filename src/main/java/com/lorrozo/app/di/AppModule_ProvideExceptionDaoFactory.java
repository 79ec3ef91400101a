package com.lorrozo.app.di;

import com.lorrozo.app.data.db.AppDatabase;
import com.lorrozo.app.data.db.ExceptionDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies ExceptionDao through AppModule; nothing is cached here, so each get() asks dbProvider
 * for the database again.
 */
public final class AppModule_ProvideExceptionDaoFactory implements Factory<ExceptionDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideExceptionDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ExceptionDao get() {
    return provideExceptionDao(dbProvider.get());
  }

  public static AppModule_ProvideExceptionDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideExceptionDaoFactory(dbProvider);
  }

  public static ExceptionDao provideExceptionDao(AppDatabase db) {
    // If the module method returns null, this throws NullPointerException instead of handing null
    // to the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideExceptionDao(db));
  }
}
