/*
 * Suspends until the job DAO's flow first emits, returning that list as a one-time snapshot.
 */
package com.zentalix.blizzard.data.repository

import com.zentalix.blizzard.data.local.entity.JobEntity
import kotlinx.coroutines.flow.first

internal suspend fun ClientsRepository.fetchAllJobEntitiesForClients(): List<JobEntity> =
    database.jobDao().getAllJobs().first()
