package com.lorrozo.app.ui.announce;

import dagger.internal.Factory;

public final class AnnounceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AnnounceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Holds no state, so one instance is shared; the holder class delays creating it until first
    // use.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AnnounceViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final AnnounceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AnnounceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
