/*
 * Produces SuppliesRepository objects for Dagger from four providers: application Context, API
 * service, local database and network state monitor. The constructor and create only store the
 * providers. get resolves them and passes the values to newInstance, which invokes the repository
 * constructor with the same argument order.
 */
package com.zentalix.blizzard.data.repository;

import android.content.Context;

import com.zentalix.blizzard.data.api.BlizzardApiService;
import com.zentalix.blizzard.data.local.BlizzardDatabase;
import com.zentalix.blizzard.util.NetworkStateMonitor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SuppliesRepository_Factory implements Factory<SuppliesRepository> {
  private final Provider<Context> appContextProvider;

  private final Provider<BlizzardApiService> apiServiceProvider;

  /**
   * This provider is resolved only inside get, so constructing the factory does not request the
   * database.
   */
  private final Provider<BlizzardDatabase> databaseProvider;

  private final Provider<NetworkStateMonitor> networkStateMonitorProvider;

  public SuppliesRepository_Factory(Provider<Context> appContextProvider,
      Provider<BlizzardApiService> apiServiceProvider,
      Provider<BlizzardDatabase> databaseProvider,
      Provider<NetworkStateMonitor> networkStateMonitorProvider) {
    this.appContextProvider = appContextProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.databaseProvider = databaseProvider;
    this.networkStateMonitorProvider = networkStateMonitorProvider;
  }

  /**
   * Resolves the providers in field order (context, API service, database, monitor) and returns a
   * new SuppliesRepository each time. If any provider throws, construction stops there.
   */
  @Override
  public SuppliesRepository get() {
    return newInstance(appContextProvider.get(), apiServiceProvider.get(), databaseProvider.get(), networkStateMonitorProvider.get());
  }

  public static SuppliesRepository_Factory create(Provider<Context> appContextProvider,
      Provider<BlizzardApiService> apiServiceProvider,
      Provider<BlizzardDatabase> databaseProvider,
      Provider<NetworkStateMonitor> networkStateMonitorProvider) {
    return new SuppliesRepository_Factory(appContextProvider, apiServiceProvider, databaseProvider, networkStateMonitorProvider);
  }

  /**
   * Builds the repository from objects the caller already holds, with no providers involved.
   */
  public static SuppliesRepository newInstance(Context appContext,
      BlizzardApiService apiService, BlizzardDatabase database,
      NetworkStateMonitor networkStateMonitor) {
    return new SuppliesRepository(appContext, apiService, database, networkStateMonitor);
  }
}
