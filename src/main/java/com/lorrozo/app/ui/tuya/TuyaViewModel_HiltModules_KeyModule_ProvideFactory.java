package com.lorrozo.app.ui.tuya;

import dagger.internal.Factory;

public final class TuyaViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TuyaViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Always the same stateless instance; the holder class delays creating it until first use.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TuyaViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final TuyaViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TuyaViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
