package com.zentalix.blizzard.di

import com.zentalix.blizzard.util.NetworkStateMonitor
import com.zentalix.blizzard.util.SyncManager
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** What SyncWorker takes from the application component, as WorkManager builds it without Hilt. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface SyncEntryPoint {
    fun networkStateMonitor(): NetworkStateMonitor
    fun syncManager(): SyncManager
}
