/*
 * Runs a background sync under WorkManager. It takes its network monitor and sync manager from the
 * application's Hilt entry point, skips work on an unreliable network, and otherwise syncs
 * everything. An unreliable network or a failed sync both return retry, so WorkManager schedules
 * it again.
 */
package com.zentalix.blizzard.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zentalix.blizzard.di.SyncEntryPoint
import com.zentalix.blizzard.util.SyncManager
import dagger.hilt.android.EntryPointAccessors

class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val entryPoint = EntryPointAccessors.fromApplication(applicationContext, SyncEntryPoint::class.java)

        if (!entryPoint.networkStateMonitor().isNetworkReliable()) {
            Log.d(TAG, "Skip: network not reliable")
            // Returning retry rather than failure keeps the job scheduled until the network
            // becomes reliable.
            return Result.retry()
        }

        val syncManager: SyncManager = entryPoint.syncManager()
        val result = syncManager.syncAll(false)
        return if (result.success) Result.success() else Result.retry()
    }

    companion object {
        const val UNIQUE_WORK = "groundwork_field_sync"
        const val TAG = "SyncWorker"
    }
}
