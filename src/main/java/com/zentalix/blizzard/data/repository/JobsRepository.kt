/*
 * Serves job sites to the app from the remote API, with the Room database as a cache and fallback.
 * getJobs and searchJobs try the API only when the network monitor reports a reliable connection:
 * they drop duplicate ids, write jobs and services to Room, and return active jobs grouped by
 * route. On any failure they rebuild the same shape from Room, while getJobsFlow gives a live view
 * of that table. saveJob either pushes an edit through pushJobSave or, when offline or on a
 * transport failure, writes it locally through applyLocalJobFields and stores a pending mutation
 * for the sync worker. fetchJobsFromApi skips Room but refreshes a service catalog kept in
 * preferences when the server's revision changes.
 */
package com.zentalix.blizzard.data.repository

import android.content.Context
import android.util.Log
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.data.local.entity.PendingMutationEntity
import com.zentalix.blizzard.data.local.entity.ServiceEntity
import com.zentalix.blizzard.data.local.mapper.EntityMapper
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.util.NetworkStateMonitor
import com.zentalix.blizzard.util.PreferencesManager
import com.zentalix.blizzard.util.SiteStatus
import com.zentalix.blizzard.util.rethrowIfCancellation
import com.zentalix.blizzard.worker.SyncScheduler
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance; the class keeps no mutable state of its own, since everything lives in the
 * database, the preferences and the network monitor, and database is internal so code in the same
 * module can reach the DAOs.
 */
@Singleton
class JobsRepository @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val apiService: BlizzardApiService,
    internal val database: BlizzardDatabase,
    private val networkStateMonitor: NetworkStateMonitor,
    private val preferencesManager: PreferencesManager
) {
    /**
     * Get jobs from local Room DB as Flow (for reactive UI)
     */
    fun getJobsFlow(selectedRoutes: Set<String> = emptySet()): Flow<Map<String, List<Job>>> {
        // Both branches map the same way and differ only in the query. Rows with isActive 0 are
        // dropped and null or 1 are kept, and a null route goes under "No Route": routes North,
        // null, North with isActive 1, null, 0 give {North: [first], No Route: [second]}.
        return if (selectedRoutes.isNotEmpty()) {
            // The Flow emits again whenever the underlying rows change; no services are looked up
            // and no status is normalized here, unlike the fallback path in getJobs.
            database.jobDao().getJobsByRoutes(selectedRoutes.toList()).map { jobEntities ->
                jobEntities.map { EntityMapper.toModel(it) }
                    .filter { it.isActive == null || it.isActive == 1 }
                    .groupBy { it.route ?: "No Route" }
            }
        } else {
            database.jobDao().getAllJobs().map { jobEntities ->
                jobEntities.map { EntityMapper.toModel(it) }
                    .filter { it.isActive == null || it.isActive == 1 }
                    .groupBy { it.route ?: "No Route" }
            }
        }
    }

    /**
     * Fetch jobs from API and sync to local DB; falls back to local DB when offline or on failure
     */
    suspend fun getJobs(selectedRoutes: Set<String> = emptySet()): Result<Map<String, List<Job>>> {
        // The outer catch turns any error, including one from the local reads, into a failure
        // prefixed "Error fetching jobs", while cancellation is rethrown.
        return try {
            // When the connection is not reliable the API is not called at all and control goes
            // straight to the local read.
            if (networkStateMonitor.isNetworkReliable()) {
            try {
                // Fetch from API
                val route = selectedRoutes.singleOrNull()
                // singleOrNull passes the route only when exactly one is selected; with none or
                // with two or more it is null, the server returns every job, and route filtering
                // happens later in the filterKeys step.
                val response = apiService.getJobs(route = route, search = null)

                if (response.isSuccessful) {
                    // The return inside let leaves getJobs itself. A null body or success false
                    // falls through to the 401 log and then to the local fallback.
                    response.body()?.takeIf { it.success }?.let { jobsResponse ->
                        val allJobs = jobsResponse.items()

                        // Keep only the first row per remote id; jobs without an id are always kept
                        val seenIds = mutableSetOf<Int>()
                        val uniqueJobs = mutableListOf<Job>()
                        for (job in allJobs) {
                            // The remote id is id, else jobId. For ids 5, 5, null, 7 the result
                            // keeps the first 5, the null-id job and 7, in that order.
                            val id = job.id ?: job.jobId
                            if (id == null) {
                                uniqueJobs.add(job)
                                continue
                            }
                            if (!seenIds.contains(id)) {
                                seenIds.add(id)
                                uniqueJobs.add(job)
                            }
                        }

                        // Convert to entities
                        val jobEntities = uniqueJobs.map { EntityMapper.toEntity(it) }
                        
                        // Extract and save services
                        val serviceEntities = mutableListOf<ServiceEntity>()
                        uniqueJobs.forEach { job ->
                            job.services?.forEach { service ->
                                val jobId = job.id ?: job.jobId ?: 0
                                if (jobId > 0) { // Only save services for jobs with valid IDs
                                    serviceEntities.add(EntityMapper.toEntity(service, jobId))
                                }
                            }
                        }

                        // Save to local database
                        database.jobDao().insertJobs(jobEntities)
                        database.jobDao().updateJobs(jobEntities) // Also try update
                        
                        if (serviceEntities.isNotEmpty()) {
                            database.serviceDao().insertServices(serviceEntities)
                            database.serviceDao().updateServices(serviceEntities) // Also try update
                        }

                        // Map to Job model for return - preserve all field mappings
                        val jobs = uniqueJobs.filter { it.isActive == null || it.isActive == 1 }
                        // The returned map comes from the response, not from a re-read of Room, so
                        // statuses are not normalized as they are in the fallback. Inactive jobs
                        // were still stored above, and the Flow and fallback filter them out
                        // again.
                        val jobsByRoute = jobs.groupBy { it.route ?: "No Route" }

                        // Filter by routes if specified
                        val filteredJobs = if (selectedRoutes.isNotEmpty()) {
                            // Selected routes {North} against {North: [...], No Route: [...]}
                            // leave only North; jobs without a route show only if "No Route"
                            // itself is selected.
                            jobsByRoute.filterKeys { it in selectedRoutes }
                        } else {
                            jobsByRoute
                        }
                        return Result.success(filteredJobs)
                    }
                }

                // If API fails with 401, fall back to local database
                if (response.code() == 401) {
                    // A 401 is only logged. Any other unsuccessful code also falls through without
                    // a log, and both cases serve local data.
                    Log.w("JobsRepository", "Authentication failed (401), using local data")
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled coroutine is not quietly turned into a
                // local read.
                e.rethrowIfCancellation()
                Log.w("JobsRepository", "Failed to sync jobs from API, using local data", e)
            }
            }

            // Fallback: Read from local Room DB (offline or API failure)
            val jobEntities = if (selectedRoutes.isNotEmpty()) {
                // first() takes a single snapshot of the current rows instead of observing further
                // changes.
                database.jobDao().getJobsByRoutes(selectedRoutes.toList()).first()
            } else {
                database.jobDao().getAllJobs().first()
            }

            // Get services for these jobs
            val jobIds = jobEntities.map { it.id }
            // Services for every listed job are fetched in one query and then grouped by their job
            // id.
            val serviceEntities = database.serviceDao().getServicesByJobIds(jobIds)
            val servicesByJobId = serviceEntities.groupBy { it.jobId }

            // Map to Job models with services - include ALL fields
            val jobs = jobEntities.map { entity ->
                val services = servicesByJobId[entity.id]?.map { serviceEntity -> EntityMapper.toModel(serviceEntity) }
                // Each job's status is passed through SiteStatus.normalize before the active
                // filter runs.
                val job = EntityMapper.toModel(entity, services)
                // Ensure status synchronization
                job.copy(
                    jobStatus = SiteStatus.normalize(job.jobStatus)
                )
            }.filter { it.isActive == null || it.isActive == 1 }

            val jobsByRoute = jobs.groupBy { it.route ?: "No Route" }

            // An empty cache is an error only while the network is unreliable, checked again at
            // this point. Online with nothing cached, for example after an API failure, the result
            // is success with an empty map.
            if (jobs.isEmpty() && !networkStateMonitor.isNetworkReliable()) {
                Result.failure(
                    Exception(
                        "No cached sites yet. Connect once and sync before going into the field."
                    )
                )
            } else {
                Result.success(jobsByRoute)
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(Exception("Error fetching jobs: ${e.message}", e))
        }
    }
    
    /**
     * Fetch jobs directly from API without local database operations
     */
    suspend fun fetchJobsFromApi(): Result<Map<String, List<Job>>> {
        // Unlike getJobs, nothing is deduplicated, inactive jobs are not filtered, Room is not
        // written and no route filter is applied.
        return try {
            // Fetch from API
            val response = apiService.getJobs(route = null, search = null)

            if (response.isSuccessful) {
                // The catalog refresh runs before grouping; it swallows its own errors, so it
                // never changes this method's result.
                response.body()?.takeIf { it.success }?.let { jobsResponse ->
                    refreshServiceCatalogIfNeeded(jobsResponse.serviceCatalogRevision)
                    val allJobs = jobsResponse.items()
                    
                    val jobsByRoute = allJobs.groupBy { it.route ?: "No Route" }
                    return Result.success(jobsByRoute)
                }
            }
            // The raw error body is used when present, otherwise status code and message, so a 200
            // whose body has success false and no error body gives "HTTP 200: OK".
            val errorMessage = response.errorBody()?.string() ?: "HTTP ${response.code()}: ${response.message()}"
            Result.failure(Exception("Failed to fetch jobs: $errorMessage"))
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(Exception("Network error: ${e.message}", e))
        }
    }

    /**
     * Fetches the service catalog only when the server's revision differs from the cached one;
     * results go to preferences, not Room.
     */
    private suspend fun refreshServiceCatalogIfNeeded(serverRevision: Int?) {
        // With no revision in the jobs response, the catalog is left as it is.
        val rev = serverRevision ?: return
        val local = preferencesManager.getServiceCatalogRevision()
        // Cached 4 and server 4 skip the fetch; cached 3 and server 4 fetch; cached 0 and server 0
        // still fetch, since 0 is not treated as a stored revision.
        if (local == rev && local > 0) return
        try {
            val catalogResp = apiService.getServiceCatalog()
            if (catalogResp.isSuccessful) {
                val body = catalogResp.body()
                if (body?.success == true) {
                    val modes = body.mobilizationModeByOrg
                    val items = body.items
                    if (modes != null) preferencesManager.saveMobilizationModes(modes)
                    if (items != null) preferencesManager.saveServiceCatalogItems(items)
                    // The revision is saved after modes and items, so if an earlier save throws,
                    // the revision is not advanced and the next call tries again. The body's
                    // revision wins, else the one that triggered the fetch.
                    preferencesManager.saveServiceCatalogRevision(body.serviceCatalogRevision ?: rev)
                    Log.i("JobsRepository", "Service catalog cached revision=${body.serviceCatalogRevision ?: rev} items=${items?.size ?: 0}")
                }
            }
        } catch (e: Exception) {
            // A failed catalog refresh never fails the jobs fetch. The old catalog stays in use.
            // Cancellation still cancels the fetch.
            e.rethrowIfCancellation()
            Log.w("JobsRepository", "Service catalog refresh skipped: ${e.message}")
        }
    }

    /**
     * Search jobs by query and update local database
     */
    suspend fun searchJobs(query: String, selectedRoutes: Set<String> = emptySet()): Result<Map<String, List<Job>>> {
        // Follows getJobs step by step, but sends the query to the server with no route, logs
        // nothing on a 401, and on fallback searches Room instead of listing it.
        return try {
            if (networkStateMonitor.isNetworkReliable()) {
            try {
                // Fetch from API with search query
                val response = apiService.getJobs(route = null, search = query)

                if (response.isSuccessful) {
                    response.body()?.takeIf { it.success }?.let { jobsResponse ->
                        val allJobs = jobsResponse.items()

                        // Keep only the first row per remote id; jobs without an id are always kept
                        val seenIds = mutableSetOf<Int>()
                        val uniqueJobs = mutableListOf<Job>()
                        for (job in allJobs) {
                            val id = job.id ?: job.jobId
                            if (id == null) {
                                uniqueJobs.add(job)
                                continue
                            }
                            if (!seenIds.contains(id)) {
                                seenIds.add(id)
                                uniqueJobs.add(job)
                            }
                        }

                        // Convert to entities
                        val jobEntities = uniqueJobs.map { EntityMapper.toEntity(it) }
                        
                        // Extract and save services
                        val serviceEntities = mutableListOf<ServiceEntity>()
                        uniqueJobs.forEach { job ->
                            job.services?.forEach { service ->
                                val jobId = job.id ?: job.jobId ?: 0
                                if (jobId > 0) { // Only save services for jobs with valid IDs
                                    serviceEntities.add(EntityMapper.toEntity(service, jobId))
                                }
                            }
                        }

                        // Save to local database
                        database.jobDao().insertJobs(jobEntities)
                        database.jobDao().updateJobs(jobEntities) // Also try update
                        
                        if (serviceEntities.isNotEmpty()) {
                            database.serviceDao().insertServices(serviceEntities)
                            database.serviceDao().updateServices(serviceEntities) // Also try update
                        }

                        // Map to Job model for return - preserve all field mappings
                        val jobs = uniqueJobs.filter { it.isActive == null || it.isActive == 1 }
                        val jobsByRoute = jobs.groupBy { it.route ?: "No Route" }

                        // Filter by routes if specified
                        val filteredJobs = if (selectedRoutes.isNotEmpty()) {
                            jobsByRoute.filterKeys { it in selectedRoutes }
                        } else {
                            jobsByRoute
                        }
                        return Result.success(filteredJobs)
                    }
                }
            } catch (e: Exception) {
                e.rethrowIfCancellation()
                Log.w("JobsRepository", "Failed to search jobs from API, using local data", e)
            }
            }

            // Fallback: Search in local Room DB (offline or API failure)
            val jobEntities = if (selectedRoutes.isNotEmpty()) {
                // With routes selected, the DAO search gets the query wrapped in percent signs, so
                // "oak" is passed as "%oak%".
                database.jobDao().searchJobsByRoutes(selectedRoutes.toList(), "%$query%").first()
            } else {
                // For local search without routes, use simple filtering
                database.jobDao().getAllJobs().first().filter { job ->
                    listOf(job.physicalAddress, job.clientName, job.jobName).any {
                        // Without routes the match is done in Kotlin, case-insensitive over
                        // address, client name and job name; "OAK" matches "12 Oak St", and null
                        // fields never match.
                        it?.contains(query, ignoreCase = true) == true
                    }
                }
            }

            // Get services for these jobs
            val jobIds = jobEntities.map { it.id }
            val serviceEntities = database.serviceDao().getServicesByJobIds(jobIds)
            val servicesByJobId = serviceEntities.groupBy { it.jobId }

            // Map to Job models with services - include ALL fields
            val jobs = jobEntities.map { entity ->
                val services = servicesByJobId[entity.id]?.map { serviceEntity -> EntityMapper.toModel(serviceEntity) }
                val job = EntityMapper.toModel(entity, services)
                // Ensure status synchronization
                job.copy(
                    jobStatus = SiteStatus.normalize(job.jobStatus)
                )
            }.filter { it.isActive == null || it.isActive == 1 }

            val jobsByRoute = jobs.groupBy { it.route ?: "No Route" }

            // The same empty-cache rule as getJobs: an error only when offline.
            if (jobs.isEmpty() && !networkStateMonitor.isNetworkReliable()) {
                Result.failure(
                    Exception(
                        "No cached sites yet. Connect once and sync before going into the field."
                    )
                )
            } else {
                Result.success(jobsByRoute)
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(Exception("Error searching jobs: ${e.message}", e))
        }
    }

    /**
     * Update job sort order via API
     */
    suspend fun updateJobSort(routeName: String, jobIds: List<Int>): Result<Boolean> {
        // Resolves the route name to its id with a fresh routes call, then sends the new order;
        // there is no offline check, so a transport error comes back as the failure.
        return try {
            // The ids go to the server as one JSON array string: [12, 7, 30] becomes "[12,7,30]".
            val jobIdsJson = Gson().toJson(jobIds)
            val routesResponse = apiService.getRoutes()
            val routes = routesResponse.body()?.items()
            // The first route whose name matches, ignoring case, is used; a missing or empty
            // routes body also ends in "Route not found" before any update is sent.
            val routeObj = routes?.find { it.routeName.equals(routeName, ignoreCase = true) }
                ?: return Result.failure(Exception("Route not found: $routeName"))
            
            val response = apiService.updateJobSort(routeObj.id, jobIdsJson)

            // Both a 2xx status and success true in the body are needed; otherwise the body's
            // message or a generic text is returned.
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else {
                Result.failure(Exception(response.body()?.message ?: "Failed to update job sort"))
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(e)
        }
    }

    /**
     * Get a single job by ID
     */
    suspend fun getJob(jobId: Int): Result<Pair<Job, Client>> {
        // Loads one job together with its client, preferring the API and falling back to Room,
        // where a missing client is built from the job's own fields.
        return try {
            if (networkStateMonitor.isNetworkReliable()) {
            try {
                val response = apiService.getJob(jobId)

                if (response.isSuccessful) {
                    response.body()?.takeIf { it.success }?.let { jobResponse ->
                        val job = jobResponse.item()
                        val client = jobResponse.client
                        // The API result is used only when both job and client are present;
                        // otherwise control goes to the local read.
                        if (job != null && client != null) {
                        // Save to local database
                        database.jobDao().insertJob(EntityMapper.toEntity(job))
                        // Services are stored under the requested jobId, not under the id fields
                        // of the returned job.
                        job.services?.forEach { service ->
                            database.serviceDao().insertService(EntityMapper.toEntity(service, jobId))
                        }
                        database.clientDao().insertClient(EntityMapper.toEntity(client))
                        
                            return Result.success(Pair(job, client))
                        }
                    }
                }
            } catch (e: Exception) {
                e.rethrowIfCancellation()
                Log.w("JobsRepository", "Failed to sync job from API, using local data", e)
            }
            }

            // Fallback: Read from local Room DB
            val jobEntity = database.jobDao().getJobById(jobId)
            // The error text depends on a fresh reliability check: offline says the job is not
            // cached, online says it was not found.
            if (jobEntity == null) {
                return if (!networkStateMonitor.isNetworkReliable()) {
                    Result.failure(Exception("No internet connection and job not found in local data"))
                } else {
                    Result.failure(Exception("Site not found"))
                }
            }

            // Get services for this job
            val serviceEntities = database.serviceDao().getServicesByJobId(jobId).first()
            val services = serviceEntities.map { EntityMapper.toModel(it) }
            
            // The job comes from the cached row plus a single snapshot of its services; its status
            // is not normalized here, unlike the list fallbacks.
            val job = EntityMapper.toModel(jobEntity, services)
            
            // Get client or create placeholder
            val clientEntity = jobEntity.clientId?.let { database.clientDao().getClientById(it) }
            // When the client is not cached, a Client is built from the job's own fields and is
            // not saved. Its id is 0 when the job has none.
            val client = clientEntity?.let { EntityMapper.toModel(it) } ?: Client(
                id = jobEntity.clientId,
                jobId = job.id,
                clientName = job.clientName ?: "Unknown",
                firstName = job.firstName,
                lastName = job.lastName,
                email = job.email,
                route = job.route,
                homePhone = job.homePhone,
                cellPhone = job.cellPhone,
                accountType = null, billingAddress = null, billingCity = null, billingState = null,
                billingZip = null, nameOnInvoice = null, customerNotes = null,
                physicalAddress = job.physicalAddress,
                physicalCity = job.physicalCity,
                physicalState = job.physicalState,
                physicalZip = job.physicalZip,
                latitude = job.latitude,
                longitude = job.longitude,
                accessibility = job.accessibility,
                urgencyLevel = job.urgencyLevel,
                plowEnabled = job.plowEnabled,
                deiceEnabled = job.deiceEnabled,
                shovelEnabled = job.shovelEnabled,
                invoicePlowPrice = job.invoicePlowPrice,
                invoiceDeicePrice = job.invoiceDeicePrice,
                invoiceShovelPrice = job.invoiceShovelPrice,
                estimatedQuote = job.estimatedQuote,
                specialRequirements = job.specialRequirements,
                plowingNotes = job.plowingNotes,
                routeSortOrder = job.routeSortOrder,
                isActive = job.isActive
            )

            Result.success(Pair(job, client))
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(Exception("Error fetching job: ${e.message}", e))
        }
    }

    /**
     * Save job and update local DB
     */
    suspend fun saveJob(jobId: Int?, fields: Map<String, String>): Result<Job> {
        // Offline, an edit to an existing job is queued and a create fails. Online, the push runs,
        // and a transport failure on an existing job is queued too.
        return try {
            if (!networkStateMonitor.isNetworkReliable()) {
                // A null, zero or negative jobId counts as a new site.
                if (jobId != null && jobId > 0) {
                    return queueJobSaveOffline(jobId, fields)
                }
                return Result.failure(Exception("Creating a new site requires a network connection"))
            }

            return try {
                pushJobSave(jobId, fields)
            } catch (e: Exception) {
                e.rethrowIfCancellation()
                // A transport failure queues an existing job's edit. A rejected response, and any
                // failed create, is returned as a failure.
                if (jobId != null && jobId > 0 && NetworkStateMonitor.isTransportFailure(e)) {
                    // A timeout while updating job 12 reports the failure to the monitor and then
                    // queues the edit; the same timeout while creating returns a failure.
                    networkStateMonitor.recordTransportFailure(e)
                    queueJobSaveOffline(jobId, fields)
                } else {
                    Result.failure(Exception("Error saving job: ${e.message}", e))
                }
            }
        } catch (e: Exception) {
            e.rethrowIfCancellation()
            Result.failure(Exception("Error saving job: ${e.message}", e))
        }
    }

    /**
     * Public and used by saveJob. HTTP and body errors are thrown, not returned, so callers must
     * catch them; the only returned failure is a success reply with no job in it.
     */
    suspend fun pushJobSave(jobId: Int?, fields: Map<String, String>): Result<Job> {
        // A positive jobId updates that job; anything else creates one from the same field map.
        val response = if (jobId != null && jobId > 0) {
            apiService.updateJob(jobId, fields)
        } else {
            apiService.createJob(fields)
        }

        if (response.isSuccessful) {
            // The returns inside these let blocks leave pushJobSave; a null body or success false
            // falls through to the thrown error below.
            response.body()?.takeIf { it.success }?.let { saveResponse ->
                saveResponse.item()?.let { job ->
                    database.jobDao().insertJob(EntityMapper.toEntity(job))
                    job.services?.forEach { service ->
                        val jid = job.id ?: job.jobId ?: 0
                        // The service rows need a positive id from the returned job, so services
                        // of a job that came back without an id are not cached.
                        if (jid > 0) {
                            val se = EntityMapper.toEntity(service, jid)
                            database.serviceDao().insertService(se)
                            database.serviceDao().updateService(se)
                        }
                    }
                    // The monitor records success only after the job and its services have been
                    // written locally.
                    networkStateMonitor.recordSuccess()
                    return Result.success(job)
                }
                return Result.failure(Exception("Save succeeded but job missing from response"))
            }
        }

        // The message is taken from the body, then from the error body, then a generic text, so a
        // 422 with neither gives "Failed to save job (422)".
        val message = response.body()?.message
            ?: response.errorBodyMessage()
            ?: "Failed to save job (${response.code()})"
        throw Exception(message)
    }

    /**
     * Makes an edit visible locally at once and leaves a SAVE_JOB mutation for the sync worker to
     * send later.
     */
    private suspend fun queueJobSaveOffline(jobId: Int, fields: Map<String, String>): Result<Job> {
        // The local row is changed first, so screens that read Room show the edit while it waits
        // to be sent.
        applyLocalJobFields(jobId, fields)
        val fieldsJson = JSONObject().apply {
            fields.forEach { (k, v) -> put(k, v) }
        }
        // The stored payload looks like {"jobId":12,"fields":{"route":"North"}}, with every field
        // value kept as a string.
        val payload = JSONObject().apply {
            put("jobId", jobId)
            put("fields", fieldsJson)
        }
        // The mutation is saved before scheduling, so a scheduling error does not lose the edit.
        database.pendingMutationDao().insert(
            PendingMutationEntity(
                kind = "SAVE_JOB",
                jobId = jobId,
                payloadJson = payload.toString()
            )
        )
        try {
            // Any scheduling error other than cancellation is ignored, and the mutation stays
            // queued for a later run.
            SyncScheduler.enqueueSoon(appContext)
        } catch (e: Exception) {
            e.rethrowIfCancellation()
        }
        // Returns the row after the local edits; if the row is absent the result is a failure,
        // although the mutation is already queued.
        val local = database.jobDao().getJobById(jobId)
            ?: return Result.failure(Exception("Site not found locally"))
        return Result.success(EntityMapper.toModel(local))
    }

    /**
     * Applies a pending edit's field map to the cached job and its services, keeping the cached
     * value for anything not supplied.
     */
    private suspend fun applyLocalJobFields(jobId: Int, fields: Map<String, String>) {
        // Absent or JSON null gives null, so the cached value is kept.
        fun optD(obj: JSONObject, key: String) = if (obj.has(key) && !obj.isNull(key)) obj.optDouble(key) else null
        // Like optD, but a blank string also counts as absent, so "" never clears a stored text.
        fun optS(obj: JSONObject, key: String) = obj.takeIf { it.has(key) && !it.isNull(key) }?.optString(key)?.takeIf { it.isNotBlank() }
        // With no cached row nothing is changed, not even the services.
        val existing = database.jobDao().getJobById(jobId) ?: return
        // Each form key maps to one column; a missing key keeps the old value, but a key present
        // with "" overwrites with "". An estimated_quote of "abc" fails to parse and keeps the old
        // quote.
        database.jobDao().updateJob(
            existing.copy(
                jobName = fields["job_name"] ?: existing.jobName,
                route = fields["route"] ?: existing.route,
                physicalAddress = fields["address"] ?: existing.physicalAddress,
                physicalCity = fields["city"] ?: existing.physicalCity,
                physicalState = fields["state"] ?: existing.physicalState,
                physicalZip = fields["zip"] ?: existing.physicalZip,
                plowingNotes = fields["notes"] ?: existing.plowingNotes,
                accessibility = fields["accessibility"] ?: existing.accessibility,
                urgencyLevel = fields["urgency_level"] ?: existing.urgencyLevel,
                specialRequirements = fields["special_requirements"] ?: existing.specialRequirements,
                jobStatus = fields["status"] ?: fields["job_status"] ?: existing.jobStatus,
                estimatedQuote = fields["estimated_quote"]?.toDoubleOrNull() ?: existing.estimatedQuote,
                updatedAt = System.currentTimeMillis()
            )
        )
        // Services arrive as a JSON array string in the same map and are merged one by one.
        fields["services"]?.let { servicesJson ->
            try {
                val arr = JSONArray(servicesJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // Entries without a positive id are skipped, so a service that has not been
                    // created on the server is not stored locally.
                    val svcId = obj.optInt("id", 0)
                    if (svcId <= 0) continue
                    val type = obj.optString("service_type", "")
                    if (type.isBlank()) continue
                    // The cached service, if any, supplies every field the JSON leaves out.
                    val existingService = database.serviceDao().getServiceById(svcId)
                    // enabled and require_photo fall back to 1 when neither the JSON nor the cache
                    // has them; a sidewalk_salt key that is JSON null gives 0, since optInt uses
                    // its default.
                    val entity = ServiceEntity(
                        id = svcId,
                        jobId = jobId,
                        serviceType = type,
                        enabled = if (obj.has("enabled")) obj.optInt("enabled", 1) else existingService?.enabled ?: 1,
                        plowLength = optD(obj, "plow_length") ?: existingService?.plowLength,
                        plowWidth = optD(obj, "plow_width") ?: existingService?.plowWidth,
                        invoicePlowPrice = optD(obj, "invoice_plow_price") ?: existingService?.invoicePlowPrice,
                        deiceLength = optD(obj, "deice_length") ?: existingService?.deiceLength,
                        deiceWidth = optD(obj, "deice_width") ?: existingService?.deiceWidth,
                        deiceMaterial = optS(obj, "deice_material") ?: existingService?.deiceMaterial,
                        invoiceDeicePrice = optD(obj, "invoice_deice_price") ?: existingService?.invoiceDeicePrice,
                        sidewalkLength = optD(obj, "sidewalk_length") ?: existingService?.sidewalkLength,
                        sidewalkSalt = if (obj.has("sidewalk_salt")) obj.optInt("sidewalk_salt") else existingService?.sidewalkSalt,
                        invoiceShovelPrice = optD(obj, "invoice_shovel_price") ?: existingService?.invoiceShovelPrice,
                        estimatedQuote = optD(obj, "estimated_quote") ?: existingService?.estimatedQuote,
                        serviceName = optS(obj, "service_name") ?: existingService?.serviceName,
                        family = optS(obj, "family") ?: existingService?.family,
                        billingKind = optS(obj, "billing_kind") ?: existingService?.billingKind,
                        unitLabel = optS(obj, "unit_label") ?: existingService?.unitLabel,
                        pricingMode = optS(obj, "pricing_mode") ?: existingService?.pricingMode,
                        unitPrice = optD(obj, "unit_price") ?: existingService?.unitPrice,
                        requirePhoto = if (obj.has("require_photo")) obj.optInt("require_photo", 1) else existingService?.requirePhoto ?: 1,
                        quantityAllowed = when {
                            // true or 1 gives 1; false, 0 or any other value gives 0; absent or
                            // null keeps the cached value.
                            obj.has("quantity_allowed") && !obj.isNull("quantity_allowed") -> if (obj.optBoolean("quantity_allowed", false) || obj.optInt("quantity_allowed", 0) == 1) 1 else 0
                            else -> existingService?.quantityAllowed
                        }
                    )
                    database.serviceDao().insertService(entity)
                    database.serviceDao().updateService(entity)
                }
            } catch (e: Exception) {
                // A parse error stops the remaining entries, but the job fields and any services
                // already written stay changed.
                e.rethrowIfCancellation()
                Log.w("JobsRepository", "Could not apply local services for job $jobId", e)
            }
        }
    }
}
