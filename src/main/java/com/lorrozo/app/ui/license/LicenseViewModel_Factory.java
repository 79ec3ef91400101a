/*
 * Builds LicenseViewModel instances for Dagger from a Context provider and a CloudRepository
 * provider. Each get call draws one value from each provider and passes both to newInstance, which
 * calls the constructor, so every call produces a new view model.
 */
package com.lorrozo.app.ui.license;

import android.content.Context;

import com.lorrozo.app.data.cloud.CloudRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LicenseViewModel_Factory implements Factory<LicenseViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<CloudRepository> cloudRepositoryProvider;

  public LicenseViewModel_Factory(Provider<Context> contextProvider,
      Provider<CloudRepository> cloudRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.cloudRepositoryProvider = cloudRepositoryProvider;
  }

  @Override
  public LicenseViewModel get() {
    return newInstance(contextProvider.get(), cloudRepositoryProvider.get());
  }

  public static LicenseViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CloudRepository> cloudRepositoryProvider) {
    // The parameter order matches the constructor: Context comes first, then CloudRepository.
    return new LicenseViewModel_Factory(contextProvider, cloudRepositoryProvider);
  }

  public static LicenseViewModel newInstance(Context context, CloudRepository cloudRepository) {
    return new LicenseViewModel(context, cloudRepository);
  }
}
