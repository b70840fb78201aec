package com.zentalix.blizzard.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

object SyncScheduler {
    /**
     * Queues one SyncWorker run for when a network is connected, as unique work: while a run is
     * already queued, a second call keeps it rather than adding another.
     */
    fun enqueueSoon(context: Context) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(SyncWorker.UNIQUE_WORK, ExistingWorkPolicy.KEEP, request)
    }
}
