package com.lorrozo.app.ui;

import dagger.internal.Factory;

public final class PinGateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PinGateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Holds no state, so one instance is shared; the holder class delays creating it until first
    // use.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PinGateViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PinGateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PinGateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
