package com.lorrozo.app.ui.schedules;

import dagger.internal.Factory;

/**
 * The factory is stateless, so create() hands out one shared instance instead of allocating a new
 * factory each time.
 */
public final class SchedulesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SchedulesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SchedulesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is created on first use and published safely by class initialization.
   */
  private static final class InstanceHolder {
    private static final SchedulesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SchedulesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
