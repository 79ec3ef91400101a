/*
 * Builds PinGateViewModel instances by reading an AppSettings from its provider on every get call
 * and passing it to the constructor.
 */
package com.lorrozo.app.ui;

import com.lorrozo.app.data.AppSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PinGateViewModel_Factory implements Factory<PinGateViewModel> {
  private final Provider<AppSettings> appSettingsProvider;

  public PinGateViewModel_Factory(Provider<AppSettings> appSettingsProvider) {
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public PinGateViewModel get() {
    return newInstance(appSettingsProvider.get());
  }

  public static PinGateViewModel_Factory create(Provider<AppSettings> appSettingsProvider) {
    return new PinGateViewModel_Factory(appSettingsProvider);
  }

  /**
   * Static route that skips the provider, for callers that already hold an AppSettings.
   */
  public static PinGateViewModel newInstance(AppSettings appSettings) {
    return new PinGateViewModel(appSettings);
  }
}
