package com.lorrozo.app.di;

import com.lorrozo.app.data.db.AppDatabase;
import com.lorrozo.app.data.db.ExecutionLogDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies ExecutionLogDao through AppModule; holds no instance, so every get() repeats the
 * database lookup through dbProvider.
 */
public final class AppModule_ProvideExecutionLogDaoFactory implements Factory<ExecutionLogDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideExecutionLogDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ExecutionLogDao get() {
    return provideExecutionLogDao(dbProvider.get());
  }

  public static AppModule_ProvideExecutionLogDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideExecutionLogDaoFactory(dbProvider);
  }

  public static ExecutionLogDao provideExecutionLogDao(AppDatabase db) {
    // A null ExecutionLogDao from the module fails here with NullPointerException rather than
    // reaching an injected field.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideExecutionLogDao(db));
  }
}
