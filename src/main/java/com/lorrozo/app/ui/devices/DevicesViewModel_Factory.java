/*
 * Supplies DevicesViewModel instances by resolving a RelayDeviceDao and a RelayController from
 * their providers on each get call. It passes them, in that order, to the constructor.
 */
package com.lorrozo.app.ui.devices;

import com.lorrozo.app.data.db.RelayDeviceDao;
import com.lorrozo.app.service.RelayController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DevicesViewModel_Factory implements Factory<DevicesViewModel> {
  private final Provider<RelayDeviceDao> daoProvider;

  private final Provider<RelayController> controllerProvider;

  public DevicesViewModel_Factory(Provider<RelayDeviceDao> daoProvider,
      Provider<RelayController> controllerProvider) {
    this.daoProvider = daoProvider;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public DevicesViewModel get() {
    return newInstance(daoProvider.get(), controllerProvider.get());
  }

  /**
   * create stores the providers only; nothing is resolved until get runs.
   */
  public static DevicesViewModel_Factory create(Provider<RelayDeviceDao> daoProvider,
      Provider<RelayController> controllerProvider) {
    return new DevicesViewModel_Factory(daoProvider, controllerProvider);
  }

  /**
   * Lets callers that already hold the DAO and controller build the view model directly.
   */
  public static DevicesViewModel newInstance(RelayDeviceDao dao, RelayController controller) {
    return new DevicesViewModel(dao, controller);
  }
}
