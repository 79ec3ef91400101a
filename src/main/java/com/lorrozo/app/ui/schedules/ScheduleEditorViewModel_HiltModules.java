/*
 * Registers ScheduleEditorViewModel with Hilt's view model maps through two Dagger modules. One
 * adds its class to the key set, and the other binds the class to the ViewModel supertype.
 */
package com.lorrozo.app.ui.schedules;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

public final class ScheduleEditorViewModel_HiltModules {
  private ScheduleEditorViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ScheduleEditorViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ScheduleEditorViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ScheduleEditorViewModel viewModel);
  }
}
