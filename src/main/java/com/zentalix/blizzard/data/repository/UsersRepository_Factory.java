/*
 * Creates UsersRepository instances for Dagger from a Context provider and an API service
 * provider. get resolves both and calls newInstance, which passes them to the repository
 * constructor. create only wraps the two providers in a new factory.
 */
package com.zentalix.blizzard.data.repository;

import android.content.Context;

import com.zentalix.blizzard.data.api.BlizzardApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UsersRepository_Factory implements Factory<UsersRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<BlizzardApiService> apiServiceProvider;

  public UsersRepository_Factory(Provider<Context> contextProvider,
      Provider<BlizzardApiService> apiServiceProvider) {
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  /**
   * Each call yields a new UsersRepository, because this factory caches nothing.
   */
  @Override
  public UsersRepository get() {
    return newInstance(contextProvider.get(), apiServiceProvider.get());
  }

  public static UsersRepository_Factory create(Provider<Context> contextProvider,
      Provider<BlizzardApiService> apiServiceProvider) {
    return new UsersRepository_Factory(contextProvider, apiServiceProvider);
  }

  public static UsersRepository newInstance(Context context, BlizzardApiService apiService) {
    return new UsersRepository(context, apiService);
  }
}
