/*
 * Fills the appUpdater field of an already created MainActivity from a Provider, since the
 * activity is not built through a constructor here.
 */
package com.lorrozo.app.ui;

import com.lorrozo.app.data.cloud.AppUpdater;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AppUpdater> appUpdaterProvider;

  public MainActivity_MembersInjector(Provider<AppUpdater> appUpdaterProvider) {
    this.appUpdaterProvider = appUpdaterProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<AppUpdater> appUpdaterProvider) {
    return new MainActivity_MembersInjector(appUpdaterProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectAppUpdater(instance, appUpdaterProvider.get());
  }

  /**
   * The static form lets callers set the field with a value they already hold; writing the field
   * directly means it cannot be private.
   */
  public static void injectAppUpdater(MainActivity instance, AppUpdater appUpdater) {
    instance.appUpdater = appUpdater;
  }
}
