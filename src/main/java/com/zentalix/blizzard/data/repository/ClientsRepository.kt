/*
 * Serves client data to the app by combining the remote API with the local database, and also
 * handles client images and client saves. List and detail reads try the API only when the network
 * monitor reports a reliable link. Returned clients are upserted into the clients table, then
 * joined in memory with the locally cached jobs (sites) and their services, grouped by client id.
 * When the network is unreliable or the call fails, the same join runs over database rows instead.
 * The jobs cache is filled on demand by a single jobs request, and successes and transport
 * failures are reported back to the shared network monitor.
 */
package com.zentalix.blizzard.data.repository

import android.util.Log
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.data.local.entity.ClientEntity
import com.zentalix.blizzard.data.local.entity.ServiceEntity
import com.zentalix.blizzard.data.local.mapper.EntityMapper
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.ClientImage
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.util.NetworkStateMonitor
import com.zentalix.blizzard.util.rethrowIfCancellation
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One shared instance; the database is internal rather than private, so other classes in the same
 * module can reach it directly.
 */
@Singleton
class ClientsRepository @Inject constructor(
    private val apiService: BlizzardApiService,
    internal val database: BlizzardDatabase,
    private val networkStateMonitor: NetworkStateMonitor
) {
    
    // Get flow for clients with real-time updates
    fun getClientsFlow(search: String? = null): Flow<List<Client>> {
        // Wraps the term in percent signs, for example "ann" becomes "%ann%".
        val searchQuery = search?.let { "%$it%" } ?: "%"
        return if (search != null) {
            // Both branches re-emit whenever the DAO's flow emits again, and map each row straight
            // to a model; no site enrichment runs here, so each client's route comes from its own
            // row only.
            database.clientDao().searchClients(searchQuery).map { clients ->
                clients.map { EntityMapper.toModel(it) }
            }
        } else {
            database.clientDao().getAllClients().map { clients ->
                clients.map { EntityMapper.toModel(it) }
            }
        }
    }

    // =============================================================================
    // SITE FETCHING (merged into client)
    // =============================================================================

    /**
     * Load sites/jobs from local database and enrich the clients list.
     */
    private suspend fun enrichWithSites(clients: List<Client>): List<Client> {
        // Ensure we have sites cached for list UI (route + expandable site list).
        ensureSitesCached()

        // Takes a single snapshot of the jobs table with first() rather than collecting, so later
        // job changes do not reach the list this call returns.
        val allJobEntities = database.jobDao().getAllJobs().first()
        val allJobIds = allJobEntities.map { it.id }
        // The services query is skipped when there are no jobs, so it never receives an empty id
        // list.
        val allServiceEntities = if (allJobIds.isEmpty()) {
            emptyList()
        } else {
            database.serviceDao().getServicesByJobIds(allJobIds)
        }
        // Indexes services by their jobId so each job can look up its own services without
        // scanning the whole list.
        val servicesByJobId = allServiceEntities.groupBy { it.jobId }

        val jobsWithClientId: List<Pair<Int, Job>> = allJobEntities.map { jobEntity ->
            val servicesForJob = servicesByJobId[jobEntity.id]
                ?.map { EntityMapper.toModel(it) }
            // Each job is tagged with its owning clientId before grouping; jobs with no services
            // get null instead of an empty list.
            jobEntity.clientId to EntityMapper.toModel(jobEntity, servicesForJob)
        }

        // Clients with no jobs are absent from this map and fall back to an empty site list below.
        val sitesByClientId: Map<Int, List<Job>> = jobsWithClientId
            .groupBy({ it.first }, { it.second })

        return clients.map { client ->
            val sites = sitesByClientId[client.id] ?: emptyList()
            // Route comes from the first site whose isActive is 1 or null, then from the first
            // site of any state, then from the client itself. Example: sites [inactive route "A",
            // active route "B"] give "B"; with both sites inactive the result is "A"; with no
            // sites it is client.route.
            val route = sites.firstOrNull { (it.isActive ?: 1) == 1 }?.route
                ?: sites.firstOrNull()?.route
                ?: client.route

            client.copy(
                route = route,
                jobs = sites
            )
        }
    }

    // =============================================================================
    // CLIENT FETCHING
    // =============================================================================
    
    /**
     * Insert new clients, then update the existing rows.
     */
    private suspend fun upsertClients(entities: List<ClientEntity>) {
        // An empty list returns early, so neither DAO call runs.
        if (entities.isEmpty()) return
        // Both calls receive the same full list; which rows each one actually writes depends on
        // the DAO's conflict handling.
        database.clientDao().insertClients(entities)
        database.clientDao().updateClients(entities)
    }

    /**
     * IMPORTANT: Clients lists are warmed without triggering repeated API sync every few seconds.
     * 
     * If the `jobs` table is already non-empty, this will do nothing (no network).
     * If `jobs` is empty and the network is reliable, we perform a single `/jobs` fetch.
     * 
     * @param force If true, always fetch from API regardless of cache state
     */
    private suspend fun ensureSitesCached(force: Boolean = false) {
        // Skip the network when sites are already cached.
        val existingJobs = database.jobDao().getAllJobs().first()
        // force skips only this cache check; the network check below still applies.
        if (!force && existingJobs.isNotEmpty()) return

        // When the network is not reliable the method returns without writing anything, so callers
        // continue with an empty jobs table.
        if (!networkStateMonitor.isNetworkReliable()) return

        try {
            // Fetch jobs/sites (includes nested services when API provides them).
            val response = apiService.getJobs(null, null, 500, 1)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.success == true) {
                    val fetchedJobs = body.items()
                    
                    // Convert jobs to entities
                    val jobEntities = fetchedJobs.map { EntityMapper.toEntity(it) }
                    
                    // Extract and save nested services from jobs
                    val serviceEntities = mutableListOf<ServiceEntity>()
                    fetchedJobs.forEach { job ->
                        val services = job.services
                        if (!services.isNullOrEmpty()) {
                            // The job's id is taken from id, then jobId, then 0. Services of a job
                            // that ends up with 0 or a negative id are dropped, because the id
                            // check below fails; for example id=null, jobId=42 keeps its services
                            // under 42.
                            val jobId = job.id ?: job.jobId ?: 0
                            if (jobId > 0) {
                                services.forEach { service ->
                                    serviceEntities.add(EntityMapper.toEntity(service, jobId))
                                }
                            }
                        }
                    }
                    
                    // Save jobs first
                    database.jobDao().insertJobs(jobEntities)
                    // Jobs are written before services, so every saved service's jobId refers to a
                    // job row written in this same pass.
                    database.jobDao().updateJobs(jobEntities)
                    
                    // Save services if any were found
                    if (serviceEntities.isNotEmpty()) {
                        // Services use the same insert-then-update pair as jobs and clients.
                        database.serviceDao().insertServices(serviceEntities)
                        database.serviceDao().updateServices(serviceEntities)
                    }
                }
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            // Any other failure is logged and swallowed. The cache is left as it was and the
            // caller carries on with whatever job rows exist.
            Log.w("ClientsRepository", "Failed to warm site cache", e)
        }
    }

    /**
     * Smart client fetching - online-first, offline-last:
     * 1. When the network is reliable: fetch from API
     * 2. Otherwise, or when the API fails: use cached local data
     */
    suspend fun getClients(search: String? = null, highlight: Int? = null): Result<List<Client>> {
        // The API branch returns early only on a full success. Every other outcome falls through
        // to the local read below, and the outer catch turns unexpected errors into
        // Result.failure.
        return try {
            // Check if network connection is reliable
            val isNetworkReliable = networkStateMonitor.isNetworkReliable()
            
            // Try to sync from API if reliable, but fallback to local on errors
            if (isNetworkReliable) {
                try {
                    val response = apiService.getClients(search, highlight)
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body?.success == true) {
                            // A null item list becomes empty. The upsert then does nothing, and
                            // the call still succeeds with an empty list.
                            val liveClients = body.items() ?: emptyList()

                            // Sync clients table
                            val clientEntities = liveClients.map { EntityMapper.toEntity(it) }
                            // API clients are stored before enrichment, so the local fallback on
                            // later calls sees them.
                            upsertClients(clientEntities)

                            // API returned data: enrich and return it.
                            networkStateMonitor.recordSuccess()
                            // The API's clients are returned, not re-read rows. enrichWithSites
                            // may itself make a jobs request if the jobs table is empty.
                            return Result.success(enrichWithSites(liveClients))
                        } else {
                            // The body's success flag was false or the body was null; this is
                            // logged and the local read follows.
                            Log.w("ClientsRepository", "API request failed: ${response.code()}, using local data")
                        }
                    } else {
                        // A non-2xx response is logged but not reported to the monitor as a
                        // transport failure.
                        Log.w("ClientsRepository", "API request failed: ${response.code()}, using local data")
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown ahead of the generic catch so it never triggers the
                    // local fallback.
                    throw e
                } catch (e: Exception) {
                    rethrowIfCancellation(e)
                    // Only thrown exceptions count as transport failures; HTTP error codes above
                    // do not.
                    networkStateMonitor.recordTransportFailure(e)
                    Log.w("ClientsRepository", "Failed to sync clients from API, using local data", e)
                }
            } else {
                // The quality info text is only used in this log line.
                Log.d("ClientsRepository", "Network unreliable (${networkStateMonitor.getNetworkQualityInfo()}), using local data")
            }

            // Fall back to local database (clients + sites)
            val localEntities = run {
                if (search != null) {
                    // The local search uses the same percent-wrapped pattern as getClientsFlow.
                    database.clientDao().searchClients("%$search%").first()
                } else {
                    database.clientDao().getAllClients().first()
                }
            }

            // Load jobs/services to compute route + site list for each client
            val allJobEntities = database.jobDao().getAllJobs().first()
            val allJobIds = allJobEntities.map { it.id }
            // The same job and service join as enrichWithSites, except that ensureSitesCached is
            // not called, so the offline path never makes a network request for jobs.
            val allServiceEntities = if (allJobIds.isEmpty()) {
                emptyList()
            } else {
                database.serviceDao().getServicesByJobIds(allJobIds)
            }
            val servicesByJobId = allServiceEntities.groupBy { it.jobId }

            val jobsWithClientId: List<Pair<Int, Job>> = allJobEntities.map { jobEntity ->
                val servicesForJob = servicesByJobId[jobEntity.id]
                    ?.map { EntityMapper.toModel(it) }
                jobEntity.clientId to EntityMapper.toModel(jobEntity, servicesForJob)
            }
            val jobsByClientId: Map<Int, List<Job>> = jobsWithClientId.groupBy({ it.first }, { it.second })

            val list = localEntities.map { entity ->
                val client = EntityMapper.toModel(entity)
                val sites = jobsByClientId[entity.id] ?: emptyList()
                // Unlike enrichWithSites, this takes the first site's route without looking at
                // isActive. Example: sites [inactive "A", active "B"] give "A" here but "B"
                // online.
                val route = sites.firstOrNull()?.route
                    ?: client.route

                client.copy(
                    route = route,
                    jobs = sites
                )
            }
            
            // No local data and no internet: report failure
            if (list.isEmpty() && !networkStateMonitor.isCurrentlyOnline()) {
                // Failure is reported only when the list is empty and the device is offline. An
                // empty list while online but unreliable still comes back as success.
                return Result.failure(Exception("No internet connection and no local data available"))
            }
            
            Result.success(list)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            // Non-cancellation errors are wrapped, keeping the original as the cause and its
            // message in the text.
            Result.failure(Exception("Error fetching clients: ${e.message}", e))
        }
    }
    
    /**
     * Get clients flow filtered by routes from the local database.
     */
    fun getClientsByRoutesFlow(selectedRoutes: Set<String> = emptySet()): Flow<List<Client>> {
        // An empty set means no filter, so all clients are emitted.
        return if (selectedRoutes.isNotEmpty()) {
            database.clientDao().getClientsByRoutes(selectedRoutes.toList())
                .map { clients -> clients.map { EntityMapper.toModel(it) } }
        } else {
            database.clientDao().getAllClients()
                .map { clients -> clients.map { EntityMapper.toModel(it) } }
        }
    }
    
    /**
     * Get clients filtered by routes - online-first, offline-last:
     * 1. When the network is reliable: fetch from API
     * 2. Otherwise, or when the API fails: use cached local data
     */
    suspend fun getClientsByRoutes(
        selectedRoutes: Set<String> = emptySet(),
        search: String? = null
    ): Result<List<Client>> {
        // Same online-first flow as getClients, but the highlight value is never sent and route
        // filtering is applied afterwards.
        return try {
            // Check if network connection is reliable
            val isNetworkReliable = networkStateMonitor.isNetworkReliable()
            
            // Try to sync from API if reliable, but fallback to local on errors
            if (isNetworkReliable) {
                try {
                    // Search goes to the API; route selection does not, so routes are filtered in
                    // memory after enrichment.
                    val response = apiService.getClients(search, null)
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body?.success == true) {
                            val liveClients = body.items() ?: emptyList()
                            
                            // Convert to entities and sync to database (route preserved for filtering)
                            val clientEntities = liveClients.map { client ->
                                // Ensure route is saved for filtering
                                val entity = EntityMapper.toEntity(client)
                                // When the mapped entity has no route, the API model's route is
                                // copied in, so the route-based DAO query in the fallback can
                                // match this row.
                                if (entity.route == null) {
                                    entity.copy(route = client.route)
                                } else {
                                    entity
                                }
                            }
                            // All API clients are stored, including those the route filter below
                            // will drop.
                            upsertClients(clientEntities)
                            
                            // Enrich with locally cached sites (route + jobs) using the same source as enrichWithSites()
                            var sitesEnriched = enrichWithSites(liveClients)
                            // A client's route is its first site whose isActive is not 0 (null
                            // counts as active), else its first site, else its own route. A
                            // missing route becomes "No Route", so selecting "No Route" matches
                            // clients without one. Note that isActive=2 passes here but not in
                            // enrichWithSites' ==1 test.
                            if (selectedRoutes.isNotEmpty()) {
                                sitesEnriched = sitesEnriched.filter { client ->
                                    val route = client.jobs?.firstOrNull { (it.isActive ?: 1) != 0 }?.route
                                        ?: client.jobs?.firstOrNull()?.route
                                        ?: client.route
                                    (route ?: "No Route") in selectedRoutes
                                }
                            }
                            
                            // Success is recorded only on this full success path, before the
                            // filtered list is returned.
                            networkStateMonitor.recordSuccess()
                            return Result.success(sitesEnriched)
                        } else {
                            // The body was null or its success flag was false; the local read
                            // follows.
                            Log.w("ClientsRepository", "API request failed: ${response.code()}, using local data")
                        }
                    } else {
                        // A non-2xx status falls back to local data the same way.
                        Log.w("ClientsRepository", "API request failed: ${response.code()}, using local data")
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    rethrowIfCancellation(e)
                    // As in getClients, only thrown exceptions are reported to the monitor.
                    networkStateMonitor.recordTransportFailure(e)
                    Log.w("ClientsRepository", "Failed to sync clients from API, using local data", e)
                }
            } else {
                Log.d("ClientsRepository", "Network unreliable (${networkStateMonitor.getNetworkQualityInfo()}), using local data")
            }
            
            // Fall back to local database (clients + sites)
            val localEntities = run {
                // Routes take precedence over search in the database query. When both are given,
                // the rows come from the route query and the search is applied only by the
                // in-memory filter below.
                if (selectedRoutes.isNotEmpty()) {
                    database.clientDao().getClientsByRoutes(selectedRoutes.toList()).first()
                } else if (search != null) {
                    database.clientDao().searchClients("%$search%").first()
                } else {
                    database.clientDao().getAllClients().first()
                }
            }

            // Load jobs/services to compute route + site list for each client
            val allJobEntities = database.jobDao().getAllJobs().first()
            // The same jobs and services join as in getClients, with no jobs request.
            val allJobIds = allJobEntities.map { it.id }
            val allServiceEntities = if (allJobIds.isEmpty()) {
                emptyList()
            } else {
                database.serviceDao().getServicesByJobIds(allJobIds)
            }
            val servicesByJobId = allServiceEntities.groupBy { it.jobId }

            val jobsWithClientId: List<Pair<Int, Job>> = allJobEntities.map { jobEntity ->
                val servicesForJob = servicesByJobId[jobEntity.id]
                    ?.map { EntityMapper.toModel(it) }
                jobEntity.clientId to EntityMapper.toModel(jobEntity, servicesForJob)
            }
            val jobsByClientId: Map<Int, List<Job>> = jobsWithClientId.groupBy({ it.first }, { it.second })

            val localClients = localEntities.map { entity ->
                val client = EntityMapper.toModel(entity)
                val sites = jobsByClientId[entity.id] ?: emptyList()
                // The route set here is the first site's route, but the route filter below derives
                // its own value from the site list.
                val route = sites.firstOrNull()?.route
                    ?: client.route

                client.copy(
                    route = route,
                    jobs = sites
                )
            }

            // Apply search filtering client-side (name, first/last name, email)
            val searched = if (search != null) {
                // This in-memory filter runs whenever search is set, including after the database
                // search, and it checks only these four fields, without case.
                localClients.filter { client ->
                    client.clientName?.contains(search, ignoreCase = true) == true ||
                        client.firstName?.contains(search, ignoreCase = true) == true ||
                        client.lastName?.contains(search, ignoreCase = true) == true ||
                        client.email?.contains(search, ignoreCase = true) == true
                }
            } else {
                localClients
            }

            // Apply route filtering client-side if needed (fallback path when local only)
            val list = if (selectedRoutes.isNotEmpty()) {
                // The stored route column used by the database query can differ from the route
                // derived from sites. Example: a stored route of "A" with an active site on "B",
                // and {"A"} selected: the query returns the client but this filter drops it.
                searched.filter { client ->
                    val route = client.jobs?.firstOrNull { (it.isActive ?: 1) != 0 }?.route
                        ?: client.jobs?.firstOrNull()?.route
                        ?: client.route
                    val normalizedRoute = route ?: "No Route"
                    normalizedRoute in selectedRoutes
                }
            } else {
                searched
            }
            
            // No local data and no internet: report failure
            if (list.isEmpty() && !networkStateMonitor.isCurrentlyOnline()) {
                // As in getClients, an empty result is a failure only when the device is offline.
                return Result.failure(Exception("No internet connection and no local data available"))
            }
            
            Result.success(list)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            // Wrapped the same way as in getClients.
            Result.failure(Exception("Error fetching clients: ${e.message}", e))
        }
    }
    
    /**
     * Fetch clients directly from API.
     * Returns list of Client objects.
     */
    suspend fun fetchClientsFromApi(search: String? = null, highlight: Int? = null): Result<List<Client>> {
        // No network check and no caching: the response is returned as is and nothing is written
        // locally.
        return try {
            val response = apiService.getClients(search, highlight)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.success == true) {
                    return Result.success(body.items() ?: emptyList())
                }
            }
            // When the status is 2xx but the success flag is false, errorBody is null, so the
            // message falls back to the status, such as "HTTP 200: OK".
            val errorMessage = response.errorBody()?.string() ?: "HTTP ${response.code()}: ${response.message()}"
            Result.failure(Exception("Failed to fetch clients: $errorMessage"))
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(Exception("Network error: ${e.message}", e))
        }
    }
    
    /**
     * Search clients by query
     */
    suspend fun searchClients(query: String): Result<List<Client>> {
        // Runs the full online-first path, including the database upsert and the local fallback.
        return getClients(search = query)
    }
    
    /**
     * Get single client by ID - API-first when online, local cache offline / on failure.
     * Jobs and services always come from the local database (synced separately).
     */
    suspend fun getClient(clientId: Int): Result<Client> {
        return try {
            // An id of zero or below is rejected before any network or database work.
            if (clientId <= 0) {
                return Result.failure(Exception("Invalid client"))
            }
            if (networkStateMonitor.isNetworkReliable()) {
                try {
                    // The id is sent as the highlight argument. The matching item is preferred,
                    // with the first item as a fallback, but only a matching id is upserted, so
                    // another client's data never overwrites this row.
                    val response = apiService.getClients(null, clientId)
                    val body = response.body()
                    if (response.isSuccessful && body?.success == true) {
                        val items = body.items()
                        val fromApi = items?.firstOrNull { it.id == clientId }
                            ?: items?.firstOrNull()
                        if (fromApi != null && fromApi.id == clientId) {
                            upsertClients(listOf(EntityMapper.toEntity(fromApi)))
                        }
                    }
                } catch (e: Exception) {
                    // API errors are logged and ignored. The result always comes from the database
                    // below.
                    rethrowIfCancellation(e)
                    Log.w("ClientsRepository", "Client API refresh failed, using local", e)
                }
            }

            // Get client from database
            var clientEntity = database.clientDao().getClientById(clientId)
                ?: return Result.failure(Exception("Client not found. Pull to refresh the clients list."))
            
            // Get jobs for this client and wait for the first emission
            var jobEntities = database.jobDao().getJobsByClientId(clientId).first()
            
            // Ensure jobs and services stay cached locally for later use on screen
            if (jobEntities.isEmpty()) {
                // force bypasses the non-empty check, so each call for a client with no cached
                // sites makes a jobs request when the network is reliable, then reads that
                // client's jobs again.
                ensureSitesCached(force = true)
                jobEntities = database.jobDao().getJobsByClientId(clientId).first()
            }
            
            // Get services for each job
            val allJobIds = jobEntities.map { it.id }
            // The services query is skipped when the client has no jobs.
            val allServiceEntities = if (allJobIds.isEmpty()) {
                emptyList()
            } else {
                database.serviceDao().getServicesByJobIds(allJobIds)
            }
            val servicesByJobId = allServiceEntities.groupBy { it.jobId }
            
            // Convert to domain models
            val jobs = jobEntities.map { jobEntity ->
                val servicesForJob = servicesByJobId[jobEntity.id]
                    ?.map { EntityMapper.toModel(it) }
                EntityMapper.toModel(jobEntity, servicesForJob)
            }
            
            // Re-read the client, keeping the earlier row if it is gone
            clientEntity = database.clientDao().getClientById(clientId) ?: clientEntity
            
            val client = EntityMapper.toModel(clientEntity)
            // The route comes from the first site whose isActive is not 0, then the first site,
            // then the client row. A client with no sites keeps its own route.
            val route = jobs.firstOrNull { (it.isActive ?: 1) != 0 }?.route 
                ?: jobs.firstOrNull()?.route 
                ?: client.route
            
            // Jobs replace whatever the mapper set, so the returned client always carries the
            // freshly read site list.
            Result.success(client.copy(route = route, jobs = jobs))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(Exception("Error fetching client: ${e.message}", e))
        }
    }
    
    /**
     * Get images for a client.
     * Only loads when online - no caching needed when offline.
     */
    suspend fun getClientImages(clientId: Int): Result<List<ClientImage>> {
        return try {
            // Offline returns an empty success rather than an error, so callers treat it as "no
            // images".
            if (!networkStateMonitor.isCurrentlyOnline()) {
                Log.w("ClientsRepository", "Offline: Cannot load images")
                return Result.success(emptyList())
            }
            val response = apiService.getClientImages(clientId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.success == true) {
                    return Result.success(body.items() ?: emptyList())
                }
            }
                // A non-2xx status or a false success flag gives a failure with a fixed message.
                Result.failure(Exception("Failed to load images"))
            } catch (e: Exception) {
                rethrowIfCancellation(e)
                // If offline, return empty list instead of error
                if (!networkStateMonitor.isCurrentlyOnline()) {
                    Log.w("ClientsRepository", "Offline: Cannot load images", e)
                    Result.success(emptyList())
                } else {
                    Result.failure(e)
                }
            }
        }
    
    /**
     * Delete an image
     */
    suspend fun deleteImage(imageId: Int): Result<Boolean> {
        return try {
            // The image is deleted on the server only; nothing local is touched.
            val response = apiService.deleteImage(imageId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.success == true) {
                    return Result.success(true)
                }
                // A 2xx response whose body reports failure uses the server's message when there
                // is one.
                return Result.failure(Exception(body?.message ?: "Failed to delete image"))
            }
            // A non-2xx status gives a fixed message without reading the error body.
            Result.failure(Exception("Failed to delete image"))
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }
    
    /**
     * Upload image to server
     */
    suspend fun uploadImage(
        clientId: Int,
        imagePath: String,
        imageType: String = "general",
        description: String? = null
    ): Result<Boolean> {
        return try {
            val file = File(imagePath)
            // A missing file fails before any request is built.
            if (!file.exists()) {
                return Result.failure(Exception("Image file not found"))
            }
            
            // The file is sent as the "image" form part under its own file name, with a wildcard
            // image media type.
            val requestFile = file.asRequestBody("image/*".toMediaType())
            val imagePart = MultipartBody.Part.createFormData("image", file.name, requestFile)
            // This plain-text body is built but not passed to the upload call; clientId goes as
            // its own argument instead.
            val clientIdBody = clientId.toString().toRequestBody("text/plain".toMediaType())
            val imageTypeBody = imageType.toRequestBody("text/plain".toMediaType())
            val descriptionBody = description?.toRequestBody("text/plain".toMediaType())
            
            // imageType and description go as text parts; description is null when none was given.
            val response = apiService.uploadImage(clientId, imagePart, imageTypeBody, descriptionBody)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.success == true) {
                    return Result.success(true)
                }
            }
            // On failure the body's message is used when there is one, else a fixed text.
            Result.failure(Exception(response.body()?.message ?: "Failed to upload image"))
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }
    
    /**
     * Create or update client
     */
    suspend fun saveClient(fields: Map<String, String>): Result<Boolean> {
        return try {
            // A missing or non-numeric client_id becomes 0, which means create. Example: "12"
            // updates client 12, while "abc" or "" creates a new client.
            val clientId = fields["client_id"]?.toIntOrNull() ?: 0
            val fieldsToSend = fields.toMutableMap().apply {
                // The id is removed so it is sent only through the update call's argument, not as
                // a form field.
                remove("client_id")
                // API expects "notes" not "customer_notes"
                val notes = this["customer_notes"]
                // customer_notes is renamed to notes, overwriting any notes already in the map.
                // Example: {customer_notes: "x"} is sent as {notes: "x"}.
                if (notes != null) {
                    put("notes", notes)
                    remove("customer_notes")
                }
            }
            
            // A positive id updates that client; anything else creates a new one.
            val response = if (clientId > 0) {
                apiService.updateClient(clientId, fieldsToSend)
            } else {
                apiService.saveClient(fieldsToSend)
            }
            
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.success == true) {
                    // For updates only, getClient refreshes the local row from the API and caches
                    // its sites. New clients are not re-fetched here.
                    if (clientId > 0) {
                        getClient(clientId)
                    }
                    // Success depends only on the save response. The refresh's Result is not
                    // checked.
                    return Result.success(true)
                }
            }
            // The failure message comes from the body when present, else a fixed text.
            Result.failure(Exception(response.body()?.message ?: "Failed to save client"))
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }
    
}
