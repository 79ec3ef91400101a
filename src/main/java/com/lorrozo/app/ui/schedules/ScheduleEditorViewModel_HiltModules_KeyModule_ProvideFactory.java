package com.lorrozo.app.ui.schedules;

import dagger.internal.Factory;

/**
 * Supplies the constant key-map entry for ScheduleEditorViewModel. It holds no state, so one
 * shared instance serves every caller.
 */
public final class ScheduleEditorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ScheduleEditorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ScheduleEditorViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built the first time create() runs, and class initialization makes that first use
   * thread-safe.
   */
  private static final class InstanceHolder {
    private static final ScheduleEditorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ScheduleEditorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
