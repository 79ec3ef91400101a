/*
 * Supplies RelayController objects to Dagger: get() resolves a RelayDeviceDao from the stored
 * provider and passes it to newInstance, which constructs a new controller on every call; create
 * and newInstance are static and need no factory instance.
 */
package com.lorrozo.app.service;

import com.lorrozo.app.data.db.RelayDeviceDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RelayController_Factory implements Factory<RelayController> {
  private final Provider<RelayDeviceDao> daoProvider;

  public RelayController_Factory(Provider<RelayDeviceDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public RelayController get() {
    return newInstance(daoProvider.get());
  }

  public static RelayController_Factory create(Provider<RelayDeviceDao> daoProvider) {
    return new RelayController_Factory(daoProvider);
  }

  public static RelayController newInstance(RelayDeviceDao dao) {
    return new RelayController(dao);
  }
}
