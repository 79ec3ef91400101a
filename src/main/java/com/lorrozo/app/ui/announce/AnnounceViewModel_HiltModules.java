/*
 * Makes AnnounceViewModel available to Hilt's view model lookup: BindsModule binds the constructed
 * instance into a ViewModel map under its class key, while KeyModule records that key in a
 * separate key set.
 */
package com.lorrozo.app.ui.announce;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

public final class AnnounceViewModel_HiltModules {
  private AnnounceViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AnnounceViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AnnounceViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AnnounceViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean carries no meaning beyond marking the key as present.
      return true;
    }
  }
}
