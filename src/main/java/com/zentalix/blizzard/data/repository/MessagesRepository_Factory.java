/*
 * Creates MessagesRepository objects for Dagger from providers of a Context, the API service and a
 * network state monitor. get resolves the three providers and hands the values to newInstance,
 * which calls the repository constructor. create is a static alternative to the constructor.
 */
package com.zentalix.blizzard.data.repository;

import android.content.Context;

import com.zentalix.blizzard.data.api.BlizzardApiService;
import com.zentalix.blizzard.util.NetworkStateMonitor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MessagesRepository_Factory implements Factory<MessagesRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<BlizzardApiService> apiServiceProvider;

  private final Provider<NetworkStateMonitor> networkStateMonitorProvider;

  public MessagesRepository_Factory(Provider<Context> contextProvider,
      Provider<BlizzardApiService> apiServiceProvider,
      Provider<NetworkStateMonitor> networkStateMonitorProvider) {
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.networkStateMonitorProvider = networkStateMonitorProvider;
  }

  /**
   * Each call resolves contextProvider, apiServiceProvider and networkStateMonitorProvider in that
   * order and returns a new MessagesRepository.
   */
  @Override
  public MessagesRepository get() {
    return newInstance(contextProvider.get(), apiServiceProvider.get(), networkStateMonitorProvider.get());
  }

  public static MessagesRepository_Factory create(Provider<Context> contextProvider,
      Provider<BlizzardApiService> apiServiceProvider,
      Provider<NetworkStateMonitor> networkStateMonitorProvider) {
    return new MessagesRepository_Factory(contextProvider, apiServiceProvider, networkStateMonitorProvider);
  }

  /**
   * Used by get, and also callable on its own when the three dependencies already exist.
   */
  public static MessagesRepository newInstance(Context context, BlizzardApiService apiService,
      NetworkStateMonitor networkStateMonitor) {
    return new MessagesRepository(context, apiService, networkStateMonitor);
  }
}
