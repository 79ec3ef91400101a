package com.lorrozo.app.ui.exceptions;

import dagger.internal.Factory;

public final class ExceptionsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ExceptionsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Holds no state, so one instance is shared; the holder class delays creating it until first
    // use.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ExceptionsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ExceptionsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ExceptionsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
