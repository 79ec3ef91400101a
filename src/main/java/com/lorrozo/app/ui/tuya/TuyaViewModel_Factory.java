/*
 * Builds TuyaViewModel objects for Dagger: get() resolves a DAO and a controller from the two
 * stored providers and hands them to newInstance, which calls the constructor, while create only
 * wraps the providers without resolving them.
 */
package com.lorrozo.app.ui.tuya;

import com.lorrozo.app.data.db.TuyaDeviceDao;
import com.lorrozo.app.service.TuyaController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TuyaViewModel_Factory implements Factory<TuyaViewModel> {
  private final Provider<TuyaDeviceDao> daoProvider;

  private final Provider<TuyaController> controllerProvider;

  public TuyaViewModel_Factory(Provider<TuyaDeviceDao> daoProvider,
      Provider<TuyaController> controllerProvider) {
    this.daoProvider = daoProvider;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public TuyaViewModel get() {
    // Both providers are asked again on every call, so whether instances are shared depends on how
    // those providers are scoped.
    return newInstance(daoProvider.get(), controllerProvider.get());
  }

  public static TuyaViewModel_Factory create(Provider<TuyaDeviceDao> daoProvider,
      Provider<TuyaController> controllerProvider) {
    return new TuyaViewModel_Factory(daoProvider, controllerProvider);
  }

  public static TuyaViewModel newInstance(TuyaDeviceDao dao, TuyaController controller) {
    return new TuyaViewModel(dao, controller);
  }
}
