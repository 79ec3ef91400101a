/*
 * Lists LogsViewModel in Hilt's view-model lookup. BindsModule binds the view model into the
 * ViewModel map and KeyModule adds a true entry to the key set, each under the LogsViewModel class
 * key.
 */
package com.lorrozo.app.ui.logs;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

public final class LogsViewModel_HiltModules {
  private LogsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The method is abstract and has no body, because the binding only exposes the injected
     * LogsViewModel as its ViewModel supertype.
     */
    @Binds
    @IntoMap
    @LazyClassKey(LogsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LogsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LogsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
