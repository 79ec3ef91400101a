/*
 * Hooks ExceptionsViewModel into Hilt's view model lookup: BindsModule places the instance in a
 * ViewModel map under its class key, and KeyModule adds the matching key to the key set so the
 * class is recognised.
 */
package com.lorrozo.app.ui.exceptions;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

public final class ExceptionsViewModel_HiltModules {
  private ExceptionsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ExceptionsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ExceptionsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ExceptionsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is a constant; the entry's key is what registers the class.
      return true;
    }
  }
}
