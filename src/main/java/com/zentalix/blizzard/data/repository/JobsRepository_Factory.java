/*
 * Builds JobsRepository instances for Dagger from five providers: an application Context, the API
 * service, the local database, a network state monitor and a preferences manager. The constructor
 * and create only store the providers. get resolves each provider and passes the results to
 * newInstance, which calls the repository constructor. newInstance can also be called directly
 * with ready objects, which skips the providers.
 */
package com.zentalix.blizzard.data.repository;

import android.content.Context;

import com.zentalix.blizzard.data.api.BlizzardApiService;
import com.zentalix.blizzard.data.local.BlizzardDatabase;
import com.zentalix.blizzard.util.NetworkStateMonitor;
import com.zentalix.blizzard.util.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JobsRepository_Factory implements Factory<JobsRepository> {
  /**
   * The field holds a provider rather than a resolved value, so nothing is requested until get
   * runs, and each call to get asks the provider again.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<BlizzardApiService> apiServiceProvider;

  private final Provider<BlizzardDatabase> databaseProvider;

  private final Provider<NetworkStateMonitor> networkStateMonitorProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  public JobsRepository_Factory(Provider<Context> appContextProvider,
      Provider<BlizzardApiService> apiServiceProvider,
      Provider<BlizzardDatabase> databaseProvider,
      Provider<NetworkStateMonitor> networkStateMonitorProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    this.appContextProvider = appContextProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.databaseProvider = databaseProvider;
    this.networkStateMonitorProvider = networkStateMonitorProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  /**
   * Every call resolves all five providers in argument order and builds a new JobsRepository.
   * Whether the dependencies are shared between calls depends on the providers, not on this class.
   */
  @Override
  public JobsRepository get() {
    return newInstance(appContextProvider.get(), apiServiceProvider.get(), databaseProvider.get(), networkStateMonitorProvider.get(), preferencesManagerProvider.get());
  }

  /**
   * Does the same as the constructor: it stores the providers and resolves none of them.
   */
  public static JobsRepository_Factory create(Provider<Context> appContextProvider,
      Provider<BlizzardApiService> apiServiceProvider,
      Provider<BlizzardDatabase> databaseProvider,
      Provider<NetworkStateMonitor> networkStateMonitorProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new JobsRepository_Factory(appContextProvider, apiServiceProvider, databaseProvider, networkStateMonitorProvider, preferencesManagerProvider);
  }

  /**
   * The parameters are passed positionally, so their order must match the JobsRepository
   * constructor.
   */
  public static JobsRepository newInstance(Context appContext, BlizzardApiService apiService,
      BlizzardDatabase database, NetworkStateMonitor networkStateMonitor,
      PreferencesManager preferencesManager) {
    return new JobsRepository(appContext, apiService, database, networkStateMonitor, preferencesManager);
  }
}
