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
        val services = repository.database.serviceDao().getServicesByJobIds(jobIds)

        // Jobs without services get no key here. Each job's services keep the order the query
        // returned them in.
        val servicesByJobId = services.groupBy { it.jobId }

        val jobsWithServices = jobEntities.map { entity ->
            val jobServices = servicesByJobId[entity.id]?.map { EntityMapper.toModel(it) }
            // Null reaches toModel for jobs with no matching services.
            EntityMapper.toModel(entity, jobServices)
        }

        // Group by route
        jobsWithServices.groupBy { it.route ?: "No Route" }
    }
