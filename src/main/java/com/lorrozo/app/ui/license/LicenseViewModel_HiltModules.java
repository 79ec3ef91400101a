/*
 * Registers LicenseViewModel with Hilt's view-model lookup through two modules that share one
 * class key. BindsModule adds the view model itself as a ViewModel map entry, and KeyModule adds
 * true to the matching key set.
 */
package com.lorrozo.app.ui.license;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

public final class LicenseViewModel_HiltModules {
  private LicenseViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LicenseViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LicenseViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LicenseViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
