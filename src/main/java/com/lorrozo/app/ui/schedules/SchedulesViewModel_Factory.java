/*
 * Builds SchedulesViewModel instances for Dagger from three providers, resolving the context,
 * schedule repository and transfer object only when get runs. create wraps the providers in a
 * factory, and newInstance calls the constructor directly with values already in hand.
 */
package com.lorrozo.app.ui.schedules;

import android.content.Context;

import com.lorrozo.app.data.ScheduleRepository;
import com.lorrozo.app.data.ScheduleTransfer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SchedulesViewModel_Factory implements Factory<SchedulesViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ScheduleRepository> repositoryProvider;

  private final Provider<ScheduleTransfer> transferProvider;

  public SchedulesViewModel_Factory(Provider<Context> contextProvider,
      Provider<ScheduleRepository> repositoryProvider,
      Provider<ScheduleTransfer> transferProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.transferProvider = transferProvider;
  }

  @Override
  public SchedulesViewModel get() {
    // Every call re-reads all three providers and constructs a new view model. Whether the
    // dependencies themselves are shared depends on their own bindings.
    return newInstance(contextProvider.get(), repositoryProvider.get(), transferProvider.get());
  }

  public static SchedulesViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ScheduleRepository> repositoryProvider,
      Provider<ScheduleTransfer> transferProvider) {
    return new SchedulesViewModel_Factory(contextProvider, repositoryProvider, transferProvider);
  }

  public static SchedulesViewModel newInstance(Context context, ScheduleRepository repository,
      ScheduleTransfer transfer) {
    return new SchedulesViewModel(context, repository, transfer);
  }
}
