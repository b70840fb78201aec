package com.zentalix.blizzard.data.repository

import com.zentalix.blizzard.data.local.entity.JobEntity
import com.zentalix.blizzard.data.local.mapper.EntityMapper
import com.zentalix.blizzard.data.model.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Groups a Flow<List<JobEntity>> by the `route` field and fetches related services for each job.
 *
 * The route name is pulled from the JobEntity entity's `route` field.
 * If a job has no route, it is grouped under "No Route".
 *
 * @param repository The JobsRepository instance for accessing the ServiceDao.
 * @return Flow<Map<String, List<Job>>> where keys are route names and values are lists of jobs (with services) for that route.
 */
private fun Flow<List<JobEntity>>.groupByRouteWithServices(repository: JobsRepository): Flow<Map<String, List<Job>>> =
    this.map { jobEntities ->
        // 1. Collect all job IDs
        val jobIds = jobEntities.map { it.id }
        // 2. Fetch all services for these jobs in a single query
        // Runs once per upstream emission, so every new job list triggers a fresh service lookup.
        val services = repository.database.serviceDao().getServicesByJobIds(jobIds)
        // 3. Group services by jobId for fast lookup
        // Jobs without services get no key here. Each job's services keep the order the query
        // returned them in.
        val servicesByJobId = services.groupBy { it.jobId }
        // 4. Map each JobEntity to a Job model, attaching its services
        val jobsWithServices = jobEntities.map { entity ->
            val jobServices = servicesByJobId[entity.id]?.map { EntityMapper.toModel(it) }
            // jobServices is null rather than an empty list when no service row has this job's id,
            // so toModel must accept null. Jobs keep their input order, and groupBy preserves it,
            // so each route's list follows the order of the upstream list.
            EntityMapper.toModel(entity, jobServices)
        }
        // 5. Group jobs by their route (or "No Route" if null)
        jobsWithServices.groupBy { it.route ?: "No Route" }
    }
