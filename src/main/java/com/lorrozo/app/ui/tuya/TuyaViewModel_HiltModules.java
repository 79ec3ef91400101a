/*
 * Registers TuyaViewModel with Hilt's view-model lookup through two Dagger modules whose map
 * entries are keyed lazily by the TuyaViewModel class.
 */
package com.lorrozo.app.ui.tuya;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

public final class TuyaViewModel_HiltModules {
  private TuyaViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the injected view model into the class-keyed map Hilt draws view models from.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TuyaViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TuyaViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TuyaViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The class key is what counts for the key set; true only fills the entry.
      return true;
    }
  }
}
