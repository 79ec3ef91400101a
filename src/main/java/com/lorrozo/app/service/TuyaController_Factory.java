/*
 * Supplies TuyaController objects to Dagger: get() resolves a Context and a TuyaDeviceDao from the
 * stored providers and passes both to newInstance, which constructs the controller.
 */
package com.lorrozo.app.service;

import android.content.Context;

import com.lorrozo.app.data.db.TuyaDeviceDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TuyaController_Factory implements Factory<TuyaController> {
  private final Provider<Context> contextProvider;

  private final Provider<TuyaDeviceDao> daoProvider;

  public TuyaController_Factory(Provider<Context> contextProvider,
      Provider<TuyaDeviceDao> daoProvider) {
    this.contextProvider = contextProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public TuyaController get() {
    // A new TuyaController is built on every call, with both providers resolved afresh each time;
    // the Context comes first to match the constructor's parameter order.
    return newInstance(contextProvider.get(), daoProvider.get());
  }

  public static TuyaController_Factory create(Provider<Context> contextProvider,
      Provider<TuyaDeviceDao> daoProvider) {
    return new TuyaController_Factory(contextProvider, daoProvider);
  }

  public static TuyaController newInstance(Context context, TuyaDeviceDao dao) {
    return new TuyaController(context, dao);
  }
}
