/*
 * Makes SoundLibraryViewModel available to Hilt's view-model lookup. BindsModule maps the
 * SoundLibraryViewModel class key to the view model as a ViewModel, and KeyModule maps the same
 * key to true in the key set.
 */
package com.lorrozo.app.ui.library;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

public final class SoundLibraryViewModel_HiltModules {
  private SoundLibraryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SoundLibraryViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SoundLibraryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SoundLibraryViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is fixed at true, so this module adds only its SoundLibraryViewModel class key.
      return true;
    }
  }
}
