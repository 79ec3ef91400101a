package com.lorrozo.app.ui.library;

import dagger.internal.Factory;

/**
 * Stateless, so one shared instance serves every caller.
 */
public final class SoundLibraryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive to satisfy Factory<Boolean>.
    return provide();
  }

  public static SoundLibraryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SoundLibraryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating INSTANCE until the first create() call. JVM class
   * initialization makes that thread-safe.
   */
  private static final class InstanceHolder {
    private static final SoundLibraryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SoundLibraryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
