/*
 * Builds SettingsViewModel instances for Dagger from five providers covering the context, app
 * settings, backup manager, cloud repository and health repository. Nothing is resolved when the
 * factory is created. get pulls one value from each provider and hands them to newInstance, which
 * calls the constructor directly and can also be used without providers.
 */
package com.lorrozo.app.ui.settings;

import android.content.Context;

import com.lorrozo.app.data.AppSettings;
import com.lorrozo.app.data.BackupManager;
import com.lorrozo.app.data.SystemHealthRepository;
import com.lorrozo.app.data.cloud.CloudRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettings> appSettingsProvider;

  private final Provider<BackupManager> backupManagerProvider;

  private final Provider<CloudRepository> cloudRepositoryProvider;

  private final Provider<SystemHealthRepository> healthRepositoryProvider;

  public SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<AppSettings> appSettingsProvider, Provider<BackupManager> backupManagerProvider,
      Provider<CloudRepository> cloudRepositoryProvider,
      Provider<SystemHealthRepository> healthRepositoryProvider) {
    // Fields are assigned once and never changed, so one factory can serve repeated get calls.
    this.contextProvider = contextProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.backupManagerProvider = backupManagerProvider;
    this.cloudRepositoryProvider = cloudRepositoryProvider;
    this.healthRepositoryProvider = healthRepositoryProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Values are passed in the constructor's parameter order. Each call resolves every provider
    // again and returns a new view model.
    return newInstance(contextProvider.get(), appSettingsProvider.get(), backupManagerProvider.get(), cloudRepositoryProvider.get(), healthRepositoryProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<AppSettings> appSettingsProvider, Provider<BackupManager> backupManagerProvider,
      Provider<CloudRepository> cloudRepositoryProvider,
      Provider<SystemHealthRepository> healthRepositoryProvider) {
    // Only stores the given providers; none of them is called until get.
    return new SettingsViewModel_Factory(contextProvider, appSettingsProvider, backupManagerProvider, cloudRepositoryProvider, healthRepositoryProvider);
  }

  public static SettingsViewModel newInstance(Context context, AppSettings appSettings,
      BackupManager backupManager, CloudRepository cloudRepository,
      SystemHealthRepository healthRepository) {
    return new SettingsViewModel(context, appSettings, backupManager, cloudRepository, healthRepository);
  }
}
