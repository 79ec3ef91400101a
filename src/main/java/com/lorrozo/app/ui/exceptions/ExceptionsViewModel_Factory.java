/*
 * Produces ExceptionsViewModel instances by resolving a Context and a ScheduleRepository from
 * their providers on every get call and passing both to the constructor.
 */
package com.lorrozo.app.ui.exceptions;

import android.content.Context;

import com.lorrozo.app.data.ScheduleRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExceptionsViewModel_Factory implements Factory<ExceptionsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ScheduleRepository> repositoryProvider;

  public ExceptionsViewModel_Factory(Provider<Context> contextProvider,
      Provider<ScheduleRepository> repositoryProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ExceptionsViewModel get() {
    // The context is resolved first, then the repository, matching the constructor's parameter
    // order.
    return newInstance(contextProvider.get(), repositoryProvider.get());
  }

  public static ExceptionsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ScheduleRepository> repositoryProvider) {
    return new ExceptionsViewModel_Factory(contextProvider, repositoryProvider);
  }

  /**
   * Static entry for callers that already hold both objects, bypassing the providers.
   */
  public static ExceptionsViewModel newInstance(Context context, ScheduleRepository repository) {
    return new ExceptionsViewModel(context, repository);
  }
}
