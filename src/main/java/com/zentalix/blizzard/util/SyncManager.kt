/*
 * Keeps the on-device database and the server in step, and publishes one state flow that drives
 * the sync banner. A syncAll call checks network reliability, takes a non-blocking mutex so runs
 * never overlap, and then works on the IO dispatcher. It pushes the mutation queue, work orders
 * and photos first, then pulls routes, clients and jobs, stopping at the first step that fails.
 * Each exit from runSync goes through finish or clearSyncingFlag, so isSyncing is reset, and
 * finish also recounts pending items from the database. A private preferences file holds the last
 * successful sync time, which seeds the state at construction and is written only after all three
 * pulls succeed.
 */
package com.zentalix.blizzard.util

import android.content.Context
import android.util.Log
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.data.local.entity.PendingMutationEntity
import com.zentalix.blizzard.data.local.mapper.EntityMapper
import com.zentalix.blizzard.data.repository.ClientsRepository
import com.zentalix.blizzard.data.repository.JobsRepository
import com.zentalix.blizzard.data.repository.RoutesRepository
import com.zentalix.blizzard.data.repository.SuppliesRepository
import com.zentalix.blizzard.data.repository.WorkOrderRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Offline-first sync orchestrator.
 *
 * - Pushes field work to the server before pulling fresh data.
 * - Keeps the local status of jobs that still have pending local work.
 * - Skips the sync when the network is not reliable.
 * - Emits [uiState] so the app shell can show a sync banner.
 */
@Singleton
class SyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: BlizzardDatabase,
    private val clientsRepository: ClientsRepository,
    private val jobsRepository: JobsRepository,
    private val routesRepository: RoutesRepository,
    private val workOrderRepository: WorkOrderRepository,
    private val suppliesRepository: SuppliesRepository,
    private val networkStateMonitor: NetworkStateMonitor
) {
    /**
     * Holds only the last successful sync timestamp. It is read at construction and in finish, and
     * written at the end of a fully successful run.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Used with tryLock, never lock, so a second caller returns at once instead of waiting behind
     * the running sync.
     */
    private val syncMutex = Mutex()

    /**
     * A stored value of 0 means no sync has completed, and takeIf maps it to null so the state
     * never carries a zero timestamp.
     */
    private val _uiState = MutableStateFlow(
        SyncUiState(
            quality = networkStateMonitor.quality(),
            lastSyncedAt = prefs.getLong(KEY_LAST_SYNC, 0L).takeIf { it > 0L }
        )
    )
    val uiState: StateFlow<SyncUiState> = _uiState.asStateFlow()

    data class SyncResult(val success: Boolean, val message: String)

    /**
     * Builds one paragraph per unsynced work order and per queued mutation, plus one line for the
     * photo count, joined by blank lines. Each item costs one job lookup to find its address.
     */
    suspend fun pendingWorkSummary(): String {
        val lines = buildList {
            for (wo in database.workOrderDao().getUnsyncedWorkOrders()) {
                val job = database.jobDao().getJobById(wo.jobId)
                // Work orders whose job row is missing fall back to the raw job id, while
                // mutations without an address simply omit the site part.
                val site = job?.physicalAddress ?: "Site #${wo.jobId}"
                add("Log work · $site\nSaved on this device")
            }
            for (m in database.pendingMutationDao().getAll()) {
                val job = m.jobId?.let { database.jobDao().getJobById(it) }
                val site = job?.physicalAddress?.let { " · $it" } ?: ""
                // Any kind outside these four shows the generic label.
                val label = when (m.kind) {
                    "UPDATE_JOB_STATUS" -> "Status update"
                    "SAVE_JOB" -> "Site changes"
                    "RESET_ROUTE" -> "Route reset"
                    "LOG_SUPPLY_REMOVAL" -> "Supply removal"
                    else -> "Field update"
                }
                // lastError is written by flushPendingMutations when a push fails, so a failed
                // item shows its error instead of the waiting text.
                val why = m.lastError ?: "Waiting to upload"
                add("$label$site\n$why")
            }
            val images = database.workOrderImageDao().getUnsyncedImages().size
            if (images > 0) add("$images photos waiting to upload")
        }
        // An empty list joins to an empty string, which is replaced by the no-work message.
        return lines.joinToString("\n\n").ifEmpty { "No pending work on this device." }
    }

    /**
     * Counts every unsynced work order, including ones that already have a server id, plus all
     * mutations and photos. For example, 2 + 3 + 4 gives a pendingCount of 9.
     */
    suspend fun refreshPendingCounts() {
        val workOrders = database.workOrderDao().getUnsyncedWorkOrders().size
        val pending = database.pendingMutationDao().count()
        val images = database.workOrderImageDao().getUnsyncedImages().size
        val total = workOrders + pending + images
        // bannerText runs on a copy that already carries the new total, so the message reflects
        // the fresh count rather than the previous one.
        _uiState.update {
            it.copy(
                quality = networkStateMonitor.quality(),
                pendingCount = total,
                message = it.copy(pendingCount = total).bannerText()
            )
        }
        // Called again so quality and message are rebuilt with the latest network reading as well.
        publishBanner()
    }

    /**
     * The flag stays set until a later finish, which always resets usingCache to false.
     */
    fun noteUsingCache(using: Boolean) {
        _uiState.update { it.copy(usingCache = using) }
        publishBanner()
    }

    /**
     * Rereads network quality and rebuilds the message from a copy that carries the fresh quality,
     * without touching counts or the syncing flag.
     */
    private fun publishBanner() {
        _uiState.update {
            it.copy(
                quality = networkStateMonitor.quality(),
                message = it.copy(quality = networkStateMonitor.quality()).bannerText()
            )
        }
    }

    /**
     * Reconciles local SQLite with the website.
     *
     * Order matters:
     * 1. Push queued mutations (site saves, status updates, then the rest).
     * 2. Push local work logs and photos.
     * 3. Pull routes → clients → jobs (only if nothing critical is left unpushed).
     */
    suspend fun syncAll(force: Boolean = false): SyncResult {
        // When the network is unreliable, only the banner is refreshed: no lock is taken, and no
        // data is read or written.
        if (!networkStateMonitor.isNetworkReliable()) {
            publishBanner()
            return SyncResult(false, "${networkStateMonitor.quality().label()}: sync deferred")
        }
        // An overlapping call reports success=true, so callers do not treat it as a failure, even
        // though this call did no work.
        if (!syncMutex.tryLock()) {
            Log.d(TAG, "Sync already in progress; skipping overlapping run")
            return SyncResult(true, "Sync already in progress")
        }
        try {
            // The finally releases the lock on every outcome, including cancellation and
            // exceptions from runSync.
            return withContext(Dispatchers.IO) { runSync() }
        } finally {
            syncMutex.unlock()
        }
    }

    private suspend fun runSync(): SyncResult {
        _uiState.update { it.copy(isSyncing = true, message = "Syncing…") }
        try {
            Log.d(TAG, "Starting sync quality=${networkStateMonitor.getNetworkQualityInfo()}")

            // ── 1. PUSH local truth first ─────────────────────────────────────
            val pushOk = pushOutbox()
            // Returning here skips all three pulls, while finish still recounts what is pending.
            if (!pushOk) {
                return finish(
                    success = false,
                    message = "Couldn't upload field work. Will retry. Pull skipped to protect local data."
                )
            }

            // ── 2. PULL server snapshot (protected merge) ─────────────────────
            val routesResult = syncRoutes()
            // Each pull runs only if the previous one succeeded. Data already written by earlier
            // stages is kept when a later stage fails.
            if (!routesResult.success) return finish(false, routesResult.message)

            val clientsResult = syncClients()
            if (!clientsResult.success) return finish(false, clientsResult.message)

            val jobsResult = syncJobs()
            if (!jobsResult.success) return finish(false, jobsResult.message)

            // Success is recorded and the timestamp stored only after every pull succeeds, so
            // partial runs leave lastSyncedAt unchanged.
            networkStateMonitor.recordSuccess()
            prefs.edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis()).apply()
            Log.d(TAG, "Sync completed successfully")
            return finish(true, "Sync completed")
        } catch (e: CancellationException) {
            Log.w(TAG, "Sync cancelled")
            clearSyncingFlag()
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Sync failed", e)
            // Only unexpected exceptions reach here, because the pull stages convert their own
            // errors into SyncResult values.
            networkStateMonitor.recordTransportFailure(e)
            return finish(false, "Sync failed: ${e.message}")
        } finally {
            // finish already clears the flag, so this guard only acts on paths that skipped it,
            // such as finish itself throwing.
            if (_uiState.value.isSyncing) {
                clearSyncingFlag()
            }
        }
    }

    private fun clearSyncingFlag() {
        _uiState.update {
            it.copy(isSyncing = false, message = it.copy(isSyncing = false).bannerText())
        }
    }

    /** Returns true only when no mutations and no work orders without a server id remain. */
    private suspend fun pushOutbox(): Boolean {
        // A failed flush stops the push here, so work orders and photos wait for the next run.
        val mutationsOk = try {
            flushPendingMutations()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Mutation flush failed", e)
            false
        }
        if (!mutationsOk) return false

        // Work logs and photos
        try {
            // Errors from work-order or image uploads are logged and swallowed, and the recount
            // below decides the outcome.
            workOrderRepository.syncPendingWorkOrders()
            workOrderRepository.syncPendingImages()
        } catch (e: Exception) {
            Log.e(TAG, "Error syncing work orders/images", e)
        }
        // Re-check what is still waiting to upload
        val stillUnsynced = database.workOrderDao().getUnsyncedWorkOrders()
            .count { it.serverId == null }
        val pendingMut = database.pendingMutationDao().count()
        // Only work orders with no server id and queued mutations block the pull. Unsynced photos
        // are not counted, so photos alone never block it.
        return stillUnsynced == 0 && pendingMut == 0
    }

    /**
     * Builds a fresh state rather than copying, so usingCache is dropped. On success the message
     * is the computed banner text, and on failure it is the caller's message as given.
     */
    private suspend fun finish(success: Boolean, message: String): SyncResult {
        val pendingWorkOrders = database.workOrderDao().getUnsyncedWorkOrders().size
        val pendingMutations = database.pendingMutationDao().count()
        val pendingImages = database.workOrderImageDao().getUnsyncedImages().size
        val lastSynced = prefs.getLong(KEY_LAST_SYNC, 0L).takeIf { it > 0L }
        _uiState.update {
            SyncUiState(
                quality = networkStateMonitor.quality(),
                isSyncing = false,
                pendingCount = pendingWorkOrders + pendingMutations + pendingImages,
                lastSyncedAt = lastSynced,
                usingCache = false,
                message = message
            ).let { base ->
                base.copy(message = if (success) base.bannerText() else message)
            }
        }
        return SyncResult(success, message)
    }

    /**
     * Coalesces the queue before sending. For example, queue status(job 5) id1, status(job 5) id2,
     * save(job 5) id3, status(job 5) id4: id1 is deleted when id2 arrives, id2 is deleted by the
     * save, and id3 then id4 are sent.
     */
    private suspend fun flushPendingMutations() {
        val items = database.pendingMutationDao().getAll()
        // Coalesce SAVE_JOB and status mutations per job.
        // Supply removals and route resets are independent operations and must all run.
        val statusByJob = linkedMapOf<Int, PendingMutationEntity>()
        val saveByJob = linkedMapOf<Int, PendingMutationEntity>()
        val preservedWork = mutableListOf<PendingMutationEntity>()
        for (m in items) {
            when (m.kind) {
                "UPDATE_JOB_STATUS" -> {
                    // A status payload without a readable jobId is not coalesced and stays in the
                    // queue as it is.
                    val jobId = try {
                        JSONObject(m.payloadJson).getInt("jobId")
                    } catch (e: Exception) {
                        null
                    }
                    if (jobId != null) {
                        // Latest status for a job wins.
                        statusByJob[jobId]?.let { prev ->
                            database.pendingMutationDao().deleteById(prev.id)
                        }
                        statusByJob[jobId] = m
                    } else preservedWork.add(m)
                }
                "SAVE_JOB" -> {
                    // A save payload without jobId falls back to the entity's own jobId column,
                    // and is kept uncoalesced only if that is null too.
                    val jobId = try {
                        JSONObject(m.payloadJson).getInt("jobId")
                    } catch (e: Exception) {
                        m.jobId
                    }
                    // Drop older statuses and saves for this job; the latest save wins.
                    if (jobId != null) {
                        statusByJob.remove(jobId)?.let {
                            database.pendingMutationDao().deleteById(it.id)
                        }
                        saveByJob[jobId]?.let {
                            database.pendingMutationDao().deleteById(it.id)
                        }
                        saveByJob[jobId] = m
                    } else preservedWork.add(m)
                }
                else -> preservedWork.add(m)
            }
        }
        // The kept mutations are pushed in queue order, so a route reset and the statuses queued
        // after it reach the server in the order they were made. A status queued after a save is
        // kept and sent after that save.
        val kept = (saveByJob.values + statusByJob.values + preservedWork).toSet()
        // Filtering the original list restores queue order, and the set is only used for
        // membership, which relies on the entities' equals.
        val work = items.filter { it in kept }

        for (mutation in work) {
            // Once a mutation's attempts counter reaches 12, it is deleted without being sent.
            if (mutation.attempts >= MAX_MUTATION_ATTEMPTS) {
                Log.w(TAG, "Dropping dead-letter mutation ${mutation.id} after ${mutation.attempts} attempts")
                database.pendingMutationDao().deleteById(mutation.id)
                continue
            }
            try {
                when (mutation.kind) {
                    "UPDATE_JOB_STATUS" -> {
                        val json = JSONObject(mutation.payloadJson)
                        val jobId = json.getInt("jobId")
                        val status = json.getString("status")
                        workOrderRepository.pushJobStatus(jobId, status)
                    }
                    "RESET_ROUTE" -> {
                        val json = JSONObject(mutation.payloadJson)
                        workOrderRepository.pushRouteReset(json.getString("route"))
                    }
                    "LOG_SUPPLY_REMOVAL" -> {
                        suppliesRepository.pushSupplyRemoval(mutation.payloadJson)
                    }
                    "SAVE_JOB" -> {
                        val json = JSONObject(mutation.payloadJson)
                        val jobId = json.getInt("jobId")
                        val fieldsJson = json.getJSONObject("fields")
                        // Every field value is read as a string, and a missing key becomes an
                        // empty string.
                        val fields = buildMap {
                            val keys = fieldsJson.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                put(key, fieldsJson.optString(key, ""))
                            }
                        }
                        // A failed Result is rethrown so it goes through the same catch as
                        // transport errors.
                        jobsRepository.pushJobSave(jobId, fields).getOrElse { throw it }
                    }
                    else -> Log.w(TAG, "Unknown mutation kind ${mutation.kind}")
                }
                // Also reached for unknown kinds after the warning, so those are removed from the
                // queue.
                database.pendingMutationDao().deleteById(mutation.id)
            } catch (e: Exception) {
                Log.e(TAG, "Mutation ${mutation.id} failed", e)
                // The item's attempt count is raised and its error stored. Rethrowing aborts the
                // rest of the queue, so later mutations wait for the next run.
                database.pendingMutationDao().update(
                    mutation.copy(
                        attempts = mutation.attempts + 1,
                        lastError = e.message
                    )
                )
                networkStateMonitor.recordTransportFailure(e)
                throw e
            }
        }
    }

    /**
     * The return inside getOrElse exits syncRoutes directly with a failure. No route rows are
     * deleted here.
     */
    private suspend fun syncRoutes(): SyncResult {
        return try {
            val result = routesRepository.getRoutes()
            val routes = result.getOrElse { return SyncResult(false, "Failed to sync routes: ${it.message}") }
            database.routeDao().insertRoutes(routes.map { EntityMapper.toEntity(it) })
            SyncResult(true, "Synced ${routes.size} routes")
        } catch (e: Exception) {
            SyncResult(false, "Error syncing routes: ${e.message}")
        }
    }

    /**
     * The same entity list is passed to insert and then to update. Neither call removes clients
     * absent from the server response.
     */
    private suspend fun syncClients(): SyncResult {
        return try {
            val result = clientsRepository.fetchClientsFromApi()
            val clients = result.getOrElse { return SyncResult(false, "Failed to sync clients: ${it.message}") }
            val entities = clients.map { EntityMapper.toEntity(it) }
            database.clientDao().insertClients(entities)
            database.clientDao().updateClients(entities)
            SyncResult(true, "Synced ${clients.size} clients")
        } catch (e: Exception) {
            SyncResult(false, "Error syncing clients: ${e.message}")
        }
    }

    /**
     * Flattens the per-route map into one job list before mapping it to entities.
     */
    private suspend fun syncJobs(): SyncResult {
        return try {
            val result = jobsRepository.fetchJobsFromApi()
            val jobsByRoute = result.getOrElse { return SyncResult(false, "Failed to sync sites: ${it.message}") }
            val allJobs = jobsByRoute.values.flatten()

            // Keep the local status for jobs that still have pending local work
            val pendingIds = workOrderRepository.pendingJobIds()
            val jobEntities = allJobs.map { dto ->
                val entity = EntityMapper.toEntity(dto)
                if (entity.id in pendingIds) {
                    val local = database.jobDao().getJobById(entity.id)
                    local?.jobStatus?.let { status -> entity.copy(jobStatus = status) } ?: entity
                } else entity
            }
            val serviceEntities = allJobs.flatMap { job ->
                job.services.orEmpty().mapNotNull { svc ->
                    val jobId = job.id ?: job.jobId ?: 0
                    if (jobId > 0) EntityMapper.toEntity(svc, jobId) else null
                }
            }

            database.jobDao().insertJobs(jobEntities)
            database.jobDao().updateJobs(jobEntities)
            // Service writes are skipped when no service survives the id check.
            if (serviceEntities.isNotEmpty()) {
                database.serviceDao().insertServices(serviceEntities)
                database.serviceDao().updateServices(serviceEntities)
            }
            SyncResult(true, "Synced ${allJobs.size} sites")
        } catch (e: Exception) {
            SyncResult(false, "Error syncing sites: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "SyncManager"
        private const val PREFS = "groundwork_sync"
        private const val KEY_LAST_SYNC = "last_synced_at"
        /**
         * Limit on a mutation's attempts counter; once it reaches this value, the mutation is
         * dropped unsent.
         */
        private const val MAX_MUTATION_ATTEMPTS = 12
    }
}
