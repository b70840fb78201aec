package com.zentalix.blizzard.data.repository

import com.zentalix.blizzard.data.local.entity.JobEntity
import com.zentalix.blizzard.data.local.mapper.EntityMapper
import com.zentalix.blizzard.data.model.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Helper: Flow<List<JobEntity>> → Flow<Map<route, List<Job>>> with services
private fun Flow<List<JobEntity>>.groupByRouteWithServices(repository: JobsRepository): Flow<Map<String, List<Job>>> =
    this.map { jobEntities ->
        val jobIds = jobEntities.map { it.id }
        // Runs once per upstream emission, so every new job list triggers a fresh service lookup.
        val services = repository.database.serviceDao().getServicesByJobIds(jobIds)

        val servicesByJobId = services.groupBy { it.jobId }

        val jobsWithServices = jobEntities.map { entity ->
            val jobServices = servicesByJobId[entity.id]?.map { EntityMapper.toModel(it) }
            // jobServices is null, not an empty list, for jobs with no matching service rows.
            EntityMapper.toModel(entity, jobServices)
        }

        // Group by route
        jobsWithServices.groupBy { it.route ?: "No Route" }
    }
