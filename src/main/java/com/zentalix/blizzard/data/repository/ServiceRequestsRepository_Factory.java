/*
 * Supplies ServiceRequestsRepository instances to Dagger, taking a Context, the API service and a
 * network state monitor through providers. Building the factory with its constructor or with
 * create resolves nothing. get pulls one value from each provider and passes them to newInstance,
 * which runs the repository constructor.
 */
package com.zentalix.blizzard.data.repository;

import android.content.Context;

import com.zentalix.blizzard.data.api.BlizzardApiService;
import com.zentalix.blizzard.util.NetworkStateMonitor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceRequestsRepository_Factory implements Factory<ServiceRequestsRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<BlizzardApiService> apiServiceProvider;

  private final Provider<NetworkStateMonitor> networkStateMonitorProvider;

  public ServiceRequestsRepository_Factory(Provider<Context> contextProvider,
      Provider<BlizzardApiService> apiServiceProvider,
      Provider<NetworkStateMonitor> networkStateMonitorProvider) {
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.networkStateMonitorProvider = networkStateMonitorProvider;
  }

  /**
   * A new repository object results from every call, because this class keeps no cached instance.
   * The providers are resolved in the order context, API service, monitor.
   */
  @Override
  public ServiceRequestsRepository get() {
    return newInstance(contextProvider.get(), apiServiceProvider.get(), networkStateMonitorProvider.get());
  }

  public static ServiceRequestsRepository_Factory create(Provider<Context> contextProvider,
      Provider<BlizzardApiService> apiServiceProvider,
      Provider<NetworkStateMonitor> networkStateMonitorProvider) {
    return new ServiceRequestsRepository_Factory(contextProvider, apiServiceProvider, networkStateMonitorProvider);
  }

  /**
   * The parameters map positionally onto the ServiceRequestsRepository constructor, so reordering
   * either side breaks the wiring.
   */
  public static ServiceRequestsRepository newInstance(Context context,
      BlizzardApiService apiService, NetworkStateMonitor networkStateMonitor) {
    return new ServiceRequestsRepository(context, apiService, networkStateMonitor);
  }
}
