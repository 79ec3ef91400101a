/*
 * Registers PinGateViewModel with Hilt's view model lookup through two modules: BindsModule adds
 * the instance into a ViewModel map keyed by the class, and KeyModule adds the same class key to
 * the key set.
 */
package com.lorrozo.app.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

public final class PinGateViewModel_HiltModules {
  private PinGateViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PinGateViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PinGateViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PinGateViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the presence of the key matters; the value is fixed at true.
      return true;
    }
  }
}
