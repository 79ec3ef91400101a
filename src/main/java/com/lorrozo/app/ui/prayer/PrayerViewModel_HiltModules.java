/*
 * Registers PrayerViewModel for Hilt's view-model lookup. BindsModule maps the PrayerViewModel
 * class key to the instance, typed as ViewModel, and KeyModule maps that same key to true in the
 * key set.
 */
package com.lorrozo.app.ui.prayer;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

public final class PrayerViewModel_HiltModules {
  private PrayerViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PrayerViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PrayerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PrayerViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
