/*
 * Exposes SchedulesViewModel to Hilt through two Dagger modules whose map entries share the class
 * key. One lists the class in the key set, and the other binds it as a ViewModel.
 */
package com.lorrozo.app.ui.schedules;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

public final class SchedulesViewModel_HiltModules {
  private SchedulesViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SchedulesViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    /**
     * The private constructor keeps this abstract module from being instantiated, since Dagger
     * only reads its binding method.
     */
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SchedulesViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SchedulesViewModel viewModel);
  }
}
