package com.lorrozo.app.ui.prayer;

import dagger.internal.Factory;

/**
 * Stateless, so a single shared instance serves all callers.
 */
public final class PrayerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive for Factory<Boolean>.
    return provide();
  }

  public static PrayerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PrayerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: INSTANCE is built on the first create() call, and class initialization makes
   * this thread-safe.
   */
  private static final class InstanceHolder {
    private static final PrayerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PrayerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
