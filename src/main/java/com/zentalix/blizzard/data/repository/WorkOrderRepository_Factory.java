/*
 * Builds WorkOrderRepository instances for Dagger from five providers: application Context, API
 * service, local database, network state monitor and a field location helper. The constructor and
 * create keep the providers without resolving them. get resolves them and passes the values to
 * newInstance, which calls the repository constructor in the same argument order. It is the only
 * factory in this package that takes FieldLocationHelper.
 */
package com.zentalix.blizzard.data.repository;

import android.content.Context;

import com.zentalix.blizzard.data.api.BlizzardApiService;
import com.zentalix.blizzard.data.local.BlizzardDatabase;
import com.zentalix.blizzard.util.FieldLocationHelper;
import com.zentalix.blizzard.util.NetworkStateMonitor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkOrderRepository_Factory implements Factory<WorkOrderRepository> {
  private final Provider<Context> appContextProvider;

  private final Provider<BlizzardApiService> apiServiceProvider;

  private final Provider<BlizzardDatabase> databaseProvider;

  private final Provider<NetworkStateMonitor> networkStateMonitorProvider;

  /**
   * Held as a provider like the others, so the helper is obtained only when get runs.
   */
  private final Provider<FieldLocationHelper> fieldLocationHelperProvider;

  public WorkOrderRepository_Factory(Provider<Context> appContextProvider,
      Provider<BlizzardApiService> apiServiceProvider,
      Provider<BlizzardDatabase> databaseProvider,
      Provider<NetworkStateMonitor> networkStateMonitorProvider,
      Provider<FieldLocationHelper> fieldLocationHelperProvider) {
    this.appContextProvider = appContextProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.databaseProvider = databaseProvider;
    this.networkStateMonitorProvider = networkStateMonitorProvider;
    this.fieldLocationHelperProvider = fieldLocationHelperProvider;
  }

  /**
   * Resolves all five providers in parameter order on each call and returns a new repository. A
   * provider that throws stops construction before any repository exists.
   */
  @Override
  public WorkOrderRepository get() {
    return newInstance(appContextProvider.get(), apiServiceProvider.get(), databaseProvider.get(), networkStateMonitorProvider.get(), fieldLocationHelperProvider.get());
  }

  public static WorkOrderRepository_Factory create(Provider<Context> appContextProvider,
      Provider<BlizzardApiService> apiServiceProvider,
      Provider<BlizzardDatabase> databaseProvider,
      Provider<NetworkStateMonitor> networkStateMonitorProvider,
      Provider<FieldLocationHelper> fieldLocationHelperProvider) {
    return new WorkOrderRepository_Factory(appContextProvider, apiServiceProvider, databaseProvider, networkStateMonitorProvider, fieldLocationHelperProvider);
  }

  /**
   * Callable directly by code that already has these five objects, without going through the
   * providers.
   */
  public static WorkOrderRepository newInstance(Context appContext, BlizzardApiService apiService,
      BlizzardDatabase database, NetworkStateMonitor networkStateMonitor,
      FieldLocationHelper fieldLocationHelper) {
    return new WorkOrderRepository(appContext, apiService, database, networkStateMonitor, fieldLocationHelper);
  }
}
