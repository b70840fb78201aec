/*
 * Stores field work orders, job status changes and route resets in the local Room database first,
 * then sends them to the backend when NetworkStateMonitor says the link is reliable. Anything that
 * cannot be sent is left for later: work orders and photos stay with synced=false, and status
 * changes and route resets go into the pending-mutation table. saveWorkOrder checks or loads the
 * job, writes the work order in one transaction, may push it through syncWorkOrderToServer, and
 * then asks SyncScheduler for a sync soon. syncPendingWorkOrders and syncPendingImages later
 * resend unsynced rows. A work order is marked synced only once it has a server id and its photos
 * are uploaded or missing from disk. Push outcomes are reported back to NetworkStateMonitor.
 */
package com.zentalix.blizzard.data.repository

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.util.Log
import androidx.room.withTransaction
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.data.local.entity.JobEntity
import com.zentalix.blizzard.data.local.entity.PendingMutationEntity
import com.zentalix.blizzard.data.local.entity.RouteEntity
import com.zentalix.blizzard.data.local.entity.WorkOrderEntity
import com.zentalix.blizzard.data.local.entity.WorkOrderImageEntity
import com.zentalix.blizzard.data.local.entity.WorkOrderServiceEntity
import com.zentalix.blizzard.data.local.mapper.EntityMapper
import com.zentalix.blizzard.data.model.WorkOrder
import com.zentalix.blizzard.data.model.WorkOrderService
import com.zentalix.blizzard.util.FieldLocationHelper
import com.zentalix.blizzard.util.NetworkStateMonitor
import com.zentalix.blizzard.util.SiteStatus
import com.zentalix.blizzard.worker.SyncScheduler
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Server-first repository: work-order, job status and route reset mutations go to the backend
 * when the network is reliable; otherwise they are queued in an offline outbox.
 */
@Singleton
class WorkOrderRepository @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val apiService: BlizzardApiService,
    internal val database: BlizzardDatabase,
    private val networkStateMonitor: NetworkStateMonitor,
    private val fieldLocationHelper: FieldLocationHelper
) {

    /**
     * Saves a work order locally and returns its local id. A completed work order without
     * services, or a job that is neither local nor loadable, give Result.failure. A failed push to
     * the server does not.
     */
    suspend fun saveWorkOrder(
        workOrder: WorkOrder,
        services: List<WorkOrderService>,
        images: List<String>
    ): Result<Long> {
        // Everything below runs inside this try, so any exception rethrown by an inner catch ends
        // up as Result.failure instead of reaching the caller.
        return try {
            // Validate services (the draft saved at start has none yet)
            if (workOrder.completedAt != null && services.none { (it.siteServiceId ?: it.serviceId) != null }) {
                return Result.failure(Exception("Select at least one service to log"))
            }
            
            // Verify job exists in database, try to load from API if not found
            var verifiedJob = database.jobDao().getJobById(workOrder.jobId)
            // The job is missing locally, so one fetch from the API is tried before the save is
            // refused.
            if (verifiedJob == null) {
                Log.w("WorkOrderRepository", "Job ${workOrder.jobId} not found in local database, attempting to load from API")
                
                // Try to load job from API if online
                if (networkStateMonitor.isCurrentlyOnline()) {
                    // Any error in the fetch, including the throw below, is only logged.
                    // verifiedJob then stays null and the check after the fetch returns the
                    // failure.
                    try {
                        val jobResponse = apiService.getJob(workOrder.jobId)
                        // The success flag is read only when body() is non-null, so the !! on the
                        // next line cannot throw.
                        if (jobResponse.isSuccessful && jobResponse.body()?.success == true) {
                            val jobDetailPayload = jobResponse.body()!!
                            val client = jobDetailPayload.client
                            
                            // A payload without a job leaves verifiedJob null, which leads to the
                            // failure result.
                            jobDetailPayload.job?.let { payloadJob ->
                                // The client, the site and its services are saved in one
                                // transaction by saveFetchedJob.
                                val savedJobEntity = Ref.ObjectRef<JobEntity?>()
                                // The ObjectRef lets the transaction block hand the saved
                                // JobEntity back out. Its element is read only after the
                                // transaction ends.
                                database.withTransaction {
                                    saveFetchedJob(client, savedJobEntity, payloadJob)
                                }
                                
                                val finalJobEntity = savedJobEntity.element
                                // An empty holder after the transaction is thrown as an error,
                                // caught by the surrounding catch, and ends in the "Site not found
                                // locally" result.
                                if (finalJobEntity == null) {
                                    Log.e("WorkOrderRepository", "Job entity was null after transaction")
                                    throw Exception("Failed to save job to local database")
                                }
                                // From here on the id of the fetched entity is used. The log below
                                // prints it next to the requested workOrder.jobId.
                                verifiedJob = finalJobEntity
                                Log.d("WorkOrderRepository", "Successfully loaded and saved job ${workOrder.jobId} from API with entity ID: ${finalJobEntity.id}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("WorkOrderRepository", "Failed to load job from API", e)
                    }
                }
                
                // This is reached only when the job was missing locally and the fetch did not
                // produce it.
                if (verifiedJob == null) {
                    Log.e("WorkOrderRepository", "Job ${workOrder.jobId} not found in local database and could not be loaded from API")
                    return Result.failure(Exception("Site not found locally. Pull to refresh, then try again."))
                }
            }
            
            // The work order is always filed under the local job id.
            val verifiedJobId = verifiedJob!!.id
            Log.d("WorkOrderRepository", "Creating work order for job ID: $verifiedJobId (requested: ${workOrder.jobId})")
            
            // Final verification
            val finalVerification = database.jobDao().getJobById(verifiedJobId)
            // The job is read again by its own id. A miss gives the same message users see when
            // the job could not be loaded.
            if (finalVerification == null) {
                Log.e("WorkOrderRepository", "Job $verifiedJobId not found in database even after insertion attempt")
                return Result.failure(Exception("Site not found locally. Pull to refresh, then try again."))
            }
            Log.d("WorkOrderRepository", "Verified job $verifiedJobId exists in database before creating work order")
            
            // Capture device location before the DB transaction so the work order is geotagged.
            val capturedLocation = fieldLocationHelper.peek()

            // Insert the work order with its services and images in one transaction
            var workOrderId: Long
            // SQLiteConstraintException is caught before the general Exception, so the more
            // specific handler runs first.
            try {
                // The work order, its services and its images commit together. If any insert
                // throws, none of them are kept. The job's open work order (the draft saved at
                // start) is reused, so one visit stays one work order.
                workOrderId = database.withTransaction {
                    // WorkOrderSaver gets the verified local job id, the captured location and
                    // this repository. It is invoked inside the transaction block, and its return
                    // value becomes workOrderId.
                    WorkOrderSaver(workOrder, verifiedJobId, capturedLocation, this@WorkOrderRepository, services, images)()
                }
            } catch (e: SQLiteConstraintException) {
                Log.e("WorkOrderRepository", "Foreign key constraint failed when creating work order", e)
                Log.e("WorkOrderRepository", "Job ID: $verifiedJobId, WorkOrder jobId: ${workOrder.jobId}")
                // Only foreign-key messages become a readable failure here. Other constraint
                // errors are rethrown and reach the outer catch, which still returns
                // Result.failure.
                if (e.message?.contains("FOREIGN KEY") == true) {
                    return Result.failure(
                        Exception("Database constraint error: ${e.message}. Please ensure the job and its services are properly synced.")
                    )
                }
                throw e
            } catch (e: Exception) {
                Log.e("WorkOrderRepository", "Error in work order transaction", e)
                // The exception is rethrown so the outer catch turns it into Result.failure.
                throw e
            }
            
            // From here on the work order is stored locally. Later errors are logged but do not
            // change the success result.
            Log.d("WorkOrderRepository", "Work order transaction completed successfully with ID: $workOrderId")
            
            // On a reliable link, try to push the log to the server right now; the scheduled
            // sync is the fallback.
            if (networkStateMonitor.isNetworkReliable()) {
                try {
                    // The copy carries the verified local job id, as syncWorkOrderToServer
                    // requires. If the push throws, the error is swallowed and the local id is
                    // still returned as success.
                    syncWorkOrderToServer(workOrderId, workOrder.copy(jobId = verifiedJobId), services, images)
                    networkStateMonitor.recordSuccess()
                } catch (e: Exception) {
                    Log.w("WorkOrderRepository", "Failed to sync work order. Will retry", e)
                    // The failure is reported to the monitor, which feeds its reliability checks.
                    networkStateMonitor.recordTransportFailure(e)
                }
            }
            try {
                // Scheduling runs whether or not the push happened or worked. The background sync
                // picks up whatever is still unsynced.
                SyncScheduler.enqueueSoon(appContext)
            } catch (e: Exception) {
                Log.w("WorkOrderRepository", "Could not schedule sync", e)
            }
            
            Result.success(workOrderId)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    
    /**
     * Sync work order and images to server.
     * [workOrder.jobId] must already be the local job id verified on device.
     */
    private suspend fun syncWorkOrderToServer(
        workOrderId: Long,
        workOrder: WorkOrder,
        services: List<WorkOrderService>,
        images: List<String>
    ) {
        // existingWO is null if the row is gone. The images still upload in that case, but no
        // local row is updated.
        val existingWO = database.workOrderDao().getWorkOrderById(workOrderId)
        val existingServerId = existingWO?.serverId

        val workOrderData = mutableMapOf<String, String>()
        // Every field is sent as a form string. Optional fields are left out when null instead of
        // being sent empty.
        workOrderData["job_id"] = workOrder.jobId.toString()
        workOrderData["started_at"] = workOrder.startedAt.toString()
        workOrder.completedAt?.let { workOrderData["completed_at"] = it.toString() }
        workOrder.notes?.let { workOrderData["notes"] = it }
        workOrder.status?.let { workOrderData["status"] = it }
        // The same local id always gets the same token, so a retry after a lost response sends the
        // same token again.
        workOrderData["submission_token"] = submissionTokenFor(workOrderId)
        // Once a server id is known, it is sent as work_order_id. Per the log lines, this updates
        // the existing server record instead of creating a new one.
        if (existingServerId != null) {
            workOrderData["work_order_id"] = existingServerId.toString()
            Log.d("WorkOrderRepository", "Updating existing work order on server with ID: $existingServerId")
        } else {
            Log.d("WorkOrderRepository", "Creating new work order on server")
        }
        workOrder.depthBand?.let { workOrderData["depth_band"] = it }
        workOrder.depthMinIn?.let { workOrderData["depth_min_in"] = it.toString() }
        workOrder.depthMaxIn?.let { workOrderData["depth_max_in"] = it.toString() }
        
        // Geotag fallback: if the work order has no complete capture coords, use the site's lat/lng.
        var geoLat = existingWO?.captureLatitude
        var geoLng = existingWO?.captureLongitude
        // If either stored coordinate is missing, both are taken from the job, so a lat from one
        // source is never paired with a lng from the other.
        if (geoLat == null || geoLng == null) {
            val jobGeo = database.jobDao().getJobById(workOrder.jobId)
            geoLat = jobGeo?.latitude
            geoLng = jobGeo?.longitude
        }
        // A 0,0 position is as unplottable as no fix — ignore both.
        if (geoLat != null && geoLng != null && geoLat != 0.0 && geoLng != 0.0) {
            workOrderData["latitude"] = geoLat.toString()
            workOrderData["longitude"] = geoLng.toString()
        }

        // siteServiceId falls back to serviceId. Completion defaults to 100 and quantity to 1.0
        // when unset.
        val servicesJson = Gson().toJson(services.map {
            mapOf(
                "site_service_id" to (it.siteServiceId ?: it.serviceId),
                "service_id" to (it.serviceId),
                "service_type" to it.serviceType,
                "completion_pct" to (it.completionPct ?: 100),
                "quantity" to (it.quantity ?: 1.0),
                "amount" to it.amount
            )
        })
        // The services list goes to the server as one JSON string inside the form fields.
        workOrderData["services"] = servicesJson

        val response = apiService.saveWorkOrder(workOrderData)
        val body = response.body()
        // Success needs both an HTTP 2xx status and body.success == true. Anything else goes to
        // the error branch.
        val serverId: Long? = if (response.isSuccessful && body?.success == true) {
            val id = body.resolvedServerId()
            // A missing id is only logged here. The local row is still updated below, and the
            // check after the branch then throws.
            if (id == null) {
                Log.e("WorkOrderRepository", "WO save succeeded but response had no id; raw keys may be wrong")
            }
            // synced must stay false while images remain, so syncPendingImages still picks them up
            existingWO?.let {
                val number = body.resolvedNumber()
                database.workOrderDao().updateWorkOrder(
                    it.copy(
                        workOrderNumber = number ?: it.workOrderNumber,
                        serverId = id ?: it.serverId,
                        synced = images.isEmpty() && id != null
                    )
                )
                Log.d("WorkOrderRepository", "Updated work order $workOrderId with server ID: $id")
            }
            id
        } else {
            // The error text is chosen in this order: body.message, then a non-blank "message"
            // field in the error body JSON, then the HTTP code. For example, a 422 with
            // {"message":"Bad depth"} gives "Bad depth".
            var err: String? = null
            try {
                err = response.errorBody()?.string()
            } catch (_: Exception) { }
            val msg = body?.message ?: err?.let {
                try { JSONObject(it).optString("message").takeIf { m -> m.isNotBlank() } } catch (_: Exception) { null }
            } ?: "Work order sync failed (HTTP ${response.code()})"
            Log.e("WorkOrderRepository", "WO sync failed: $msg body=$err")
            throw Exception(msg)
        }
        
        // This is reached only on success. A null id throws even though the local row was already
        // updated.
        val remoteWoId = serverId ?: throw Exception("Work order saved but server id missing from response")
        // Upload images, then mark the work order synced if all of them went through
        var imagesOk = true
        // Every image is tried. One failure sets imagesOk false but does not stop the remaining
        // uploads.
        images.forEachIndexed { index, imagePath ->
            val imageFile = File(imagePath)
            if (!imageFile.exists()) {
                Log.w("WorkOrderRepository", "Photo missing on disk, skipping: $imagePath")
                // A file missing from disk can never upload, so its row is marked synced and no
                // longer holds back the work order.
                markImageSyncedIfPresent(workOrderId, imagePath)
                return@forEachIndexed
            }
            try {
                uploadWorkOrderImage(
                    localWorkOrderId = workOrderId,
                    remoteWorkOrderId = remoteWoId,
                    imagePath = imagePath
                )
            } catch (e: Exception) {
                imagesOk = false
                Log.e("WorkOrderRepository", "Failed to upload image $index", e)
            }
        }

        // The row is read again because it was updated above. Copying the older existingWO would
        // undo that update.
        if (imagesOk) {
            // If the row was deleted in the meantime, nothing is written.
            val freshWO = database.workOrderDao().getWorkOrderById(workOrderId) ?: return
            database.workOrderDao().updateWorkOrder(
                freshWO.copy(
                    serverId = remoteWoId,
                    synced = true
                )
            )
        }
    }

    /** Stable idempotency token, generated once per work order and reused on every retry. */
    private fun submissionTokenFor(workOrderId: Long): String {
        // Tokens are kept in private SharedPreferences under "wo_" plus the local work order id,
        // so they survive restarts.
        val prefs = appContext.getSharedPreferences("wo_submission_tokens", Context.MODE_PRIVATE)
        val key = "wo_$workOrderId"
        val existing = prefs.getString(key, null)
        // A stored value shorter than 16 or longer than 128 characters is replaced, not reused.
        if (existing != null && existing.length in 16..128) return existing
        // The token is "android" followed by 32 hex characters, 39 characters in total, which
        // passes the length check above.
        val token = "android" + UUID.randomUUID().toString().replace("-", "")
        // apply() writes in the background, and the token is returned without waiting for the
        // write.
        prefs.edit().putString(key, token).apply()
        return token
    }
    
    /**
     * Retry uploading pending photos, then mark work orders synced once all their photos are.
     */
    suspend fun syncPendingImages() {
        // Nothing is tried on an unreliable link, so rows stay pending until the next call.
        if (!networkStateMonitor.isNetworkReliable()) return

        val unsyncedImages = database.workOrderImageDao().getUnsyncedImages()
        // Photos whose work order has no server id yet are skipped. They are retried once
        // syncPendingWorkOrders gives it an id.
        unsyncedImages.forEach { image ->
            val wo = database.workOrderDao().getWorkOrderById(image.workOrderId)
            val serverWorkOrderId = wo?.serverId
            if (serverWorkOrderId != null) {
                // A file missing from disk is written back as synced so it stops blocking its work
                // order.
                if (!File(image.imagePath).exists()) {
                    database.workOrderImageDao().insertWorkOrderImage(
                        image.copy(synced = true)
                    )
                } else {
                    try {
                        uploadWorkOrderImage(
                            localWorkOrderId = image.workOrderId,
                            remoteWorkOrderId = serverWorkOrderId,
                            imagePath = image.imagePath
                        )
                    } catch (e: Exception) {
                        // A failed upload leaves the row unsynced for the next run, and the loop
                        // goes on.
                        Log.w("WorkOrderRepository", "Image retry failed for ${image.id}", e)
                    }
                }
            }
        }

        // This second pass also counts photos uploaded in the first pass. Work orders without a
        // server id stay unsynced.
        database.workOrderDao().getUnsyncedWorkOrders().forEach { wo ->
            if (wo.serverId == null) return@forEach
            val imgs = database.workOrderImageDao().getImagesByWorkOrderIdSync(wo.id)
            // A work order with no images at all also qualifies.
            if (imgs.none { !it.synced }) {
                database.workOrderDao().updateWorkOrder(wo.copy(synced = true))
            }
        }
    }

    /**
     * The image row is found by work order and exact path. If there is none, nothing changes.
     */
    private suspend fun markImageSyncedIfPresent(workOrderId: Long, imagePath: String) {
        val entity = database.workOrderImageDao().getImagesByWorkOrderIdSync(workOrderId)
            .firstOrNull { it.imagePath == imagePath } ?: return
        database.workOrderImageDao().insertWorkOrderImage(entity.copy(synced = true))
    }
    
    /**
     * Throws on a failed upload. Callers catch the error and leave the image row unsynced.
     */
    private suspend fun uploadWorkOrderImage(
        localWorkOrderId: Long,
        remoteWorkOrderId: Long,
        imagePath: String
    ) {
        val imageFile = File(imagePath)
        // A missing file returns quietly here without marking anything. Callers handle missing
        // files themselves.
        if (!imageFile.exists()) return

        val requestFile = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
        val imagePart = MultipartBody.Part.createFormData("image", imageFile.name, requestFile)
        // The token is built only from the server id, zero-padded to 8 digits (42 becomes
        // "00000042"), and the hex hash of the path. Retrying the same photo therefore sends the
        // same token.
        val submissionToken = "android_img_${remoteWorkOrderId.toString().padStart(8, '0')}_${Integer.toHexString(imagePath.hashCode())}"
            .toRequestBody("text/plain".toMediaTypeOrNull())

        val response = apiService.uploadWorkOrderImage(
            remoteWorkOrderId.toInt(),
            imagePart,
            submissionToken
        )
        val body = response.body()
        // On success the row stores the server's image path and is marked synced. If no matching
        // local row exists, nothing is recorded.
        if (response.isSuccessful && body?.success == true) {
            val image = database.workOrderImageDao().getImagesByWorkOrderIdSync(localWorkOrderId)
                .firstOrNull { it.imagePath == imagePath } ?: return
            database.workOrderImageDao().insertWorkOrderImage(
                image.copy(
                    serverImagePath = body.imagePath,
                    synced = true
                )
            )
        } else {
            // The server's message is preferred, otherwise the HTTP code is reported.
            throw Exception(body?.message ?: "Image upload failed (HTTP ${response.code()})")
        }
    }
    
    /**
     * Fill in missing service ids from the job's enabled local services, matched by service type.
     */
    private suspend fun recoverServiceIds(
        workOrderEntity: WorkOrderEntity,
        services: List<WorkOrderServiceEntity>
    ) {
        // A service whose enabled value is null counts as enabled. Only services of this work
        // order's job are considered.
        val localCatalog = database.serviceDao().getServicesByJobIds(listOf(workOrderEntity.jobId))
            .filter { (it.enabled ?: 1) != 0 }
        if (localCatalog.isEmpty()) return

        // Each catalog service is given out at most once. For example, two saved "plow" entries
        // with a single plow service 7 in the catalog: the first gets 7 and the second keeps a
        // null id.
        val usedLocalIds = mutableSetOf<Int>()
        services.forEach { savedService ->
            if (savedService.serviceId != null) return@forEach
            val matchingService = localCatalog.firstOrNull { catalogService ->
                catalogService.serviceType.equals(savedService.serviceType, ignoreCase = true) &&
                    catalogService.id !in usedLocalIds
            } ?: return@forEach
            // The type match ignores case, and the first unused match in catalog order wins.
            usedLocalIds.add(matchingService.id)
            // The fix is written back row by row. The caller reads the services again afterwards.
            database.workOrderServiceDao().insertWorkOrderService(
                savedService.copy(serviceId = matchingService.id)
            )
        }
    }
    
    /**
     * Update job status (Completed, In Progress, etc.)
     */
    suspend fun updateJobStatus(jobId: Int, status: String): Result<Boolean> {
        // The local row is updated before any push, so the UI shows the new status at once. An
        // unknown jobId skips this step but still pushes or queues the change.
        return try {
            // Update local database first
            val job = database.jobDao().getJobById(jobId)
            job?.let {
                database.jobDao().updateJob(it.copy(jobStatus = status))
            }
            
            // Try to update via API if network is reliable
            if (networkStateMonitor.isNetworkReliable()) {
                // A failed push is queued in the outbox, and the transport failure is reported to
                // the monitor.
                try {
                    pushJobStatus(jobId, status)
                } catch (e: Exception) {
                    Log.w("WorkOrderRepository", "Queue job status for later", e)
                    networkStateMonitor.recordTransportFailure(e)
                    enqueueJobStatus(jobId, status)
                }
            } else {
                enqueueJobStatus(jobId, status)
            }
            // Scheduling errors are ignored, and the status change still returns success.
            try { SyncScheduler.enqueueSoon(appContext) } catch (_: Exception) { }
            
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Pushes a status to the server. Throws on failure. */
    suspend fun pushJobStatus(jobId: Int, status: String) {
        // Success is reported to the monitor here, so callers do not report it again.
        val response = apiService.updateJobStatus(jobId, status)
        val body = response.body()
        if (response.isSuccessful && body?.success == true) {
            networkStateMonitor.recordSuccess()
        } else {
            throw Exception(body?.message ?: "Status update failed")
        }
    }

    /**
     * jobId is stored both in its column and in the JSON payload, for example
     * {"jobId":12,"status":"done"}.
     */
    private suspend fun enqueueJobStatus(jobId: Int, status: String) {
        database.pendingMutationDao().insert(
            PendingMutationEntity(
                kind = "UPDATE_JOB_STATUS",
                jobId = jobId,
                payloadJson = JSONObject().put("jobId", jobId).put("status", status).toString()
            )
        )
    }
    
    /**
     * Reset route status to "waiting"
     */
    suspend fun resetRouteStatus(route: String): Result<Boolean> {
        // Only the first emission of the jobs Flow is used, as a snapshot of the route's jobs.
        return try {
            // Update local database first - reset all done jobs in this route to "waiting"
            val jobs = database.jobDao().getJobsByRoutes(listOf(route)).first()
            jobs.forEach { job ->
                if (SiteStatus.normalize(job.jobStatus) == "done") {
                    database.jobDao().updateJob(job.copy(jobStatus = "waiting"))
                }
            }
            
            // Try to reset via API if network is reliable
            if (!networkStateMonitor.isNetworkReliable()) {
                // Queued when offline. When online, a failed push is also queued, so the reset is
                // never lost.
                enqueueRouteReset(route)
            } else {
                try {
                    pushRouteReset(route)
                } catch (e: Exception) {
                    Log.w("WorkOrderRepository", "Queue route reset for later", e)
                    networkStateMonitor.recordTransportFailure(e)
                    enqueueRouteReset(route)
                }
            }
            
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Pushes a route reset to the server. Throws on failure. */
    suspend fun pushRouteReset(route: String) {
        // Get route ID from route name
        val routesResponse = apiService.getRoutes()
        // The route is found by matching its name, ignoring case. An empty body or no match throws
        // "Route not found", which resetRouteStatus turns into a queued reset.
        routesResponse.body()?.items()?.let { routes ->
            val matchingRoute = routes.find { it.routeName.equals(route, ignoreCase = true) }
            matchingRoute?.let {
                // The reset is sent with the server's own route id, not the name.
                val response = apiService.resetRouteStatus(it.id)
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    networkStateMonitor.recordSuccess()
                } else {
                    throw Exception(body?.message ?: "Route reset failed")
                }
            } ?: throw Exception("Route not found")
        } ?: throw Exception("Route not found")
    }

    /**
     * A route reset is not tied to a job, so jobId is not set.
     */
    private suspend fun enqueueRouteReset(route: String) {
        database.pendingMutationDao().insert(
            PendingMutationEntity(
                kind = "RESET_ROUTE",
                payloadJson = JSONObject().put("route", route).toString()
            )
        )
    }
    
    /**
     * Get latest work order for a job
     */
    suspend fun getLatestWorkOrderForJob(jobId: Int): WorkOrderEntity? {
        // Which order counts as "latest" is decided by the DAO query.
        return database.workOrderDao().getLatestWorkOrderForJob(jobId)
    }
    
    /**
     * Sync pending work orders when online
     */
    suspend fun syncPendingWorkOrders() {
        // The sync is skipped on an unreliable link, without an error and without recording a
        // failure.
        if (!networkStateMonitor.isNetworkReliable()) {
            return
        }

        try {
            // Per-WO isolation: one bad record must not strand the whole batch. Every WO is
            // attempted; failures are counted so we can surface them after syncPendingImages().
            var failures = 0
            // Work orders that already have a server id are skipped here. syncPendingImages
            // handles their remaining photos.
            val unsyncedWorkOrders = database.workOrderDao().getUnsyncedWorkOrders()
            unsyncedWorkOrders.forEach { wo ->
                if (wo.serverId != null) return@forEach
                val workOrderId = wo.id

                var serviceEntities = database.workOrderServiceDao()
                    .getServicesByWorkOrderIdSync(workOrderId)
                // Missing service ids are recovered first, then the rows are read again so the
                // fixes are included.
                if (serviceEntities.any { it.serviceId == null }) {
                    recoverServiceIds(wo, serviceEntities)
                    serviceEntities = database.workOrderServiceDao()
                        .getServicesByWorkOrderIdSync(workOrderId)
                }

                val imageEntities = database.workOrderImageDao()
                    .getImagesByWorkOrderIdSync(workOrderId)

                var services = serviceEntities.map { EntityMapper.toModel(it) }
                // When no saved service has an id, one service is built for each enabled site
                // service of the job, carrying that service's id and type.
                if (services.none { (it.siteServiceId ?: it.serviceId) != null }) {
                    // No saved service carries an id: fall back to the job's enabled site services
                    val siteServices = database.serviceDao().getServicesByJobIds(listOf(wo.jobId))
                        .filter { (it.enabled ?: 1) != 0 }
                    // A job with no enabled site services cannot be uploaded. It counts as a
                    // failure and the loop moves on.
                    if (siteServices.isEmpty()) {
                        Log.e("WorkOrderRepository", "WO ${wo.id} has no site_service ids - cannot upload")
                        failures++
                        return@forEach
                    }
                    services = siteServices.map { se ->
                        WorkOrderService(null, wo.id, se.id, se.id, se.serviceType, null, null, 100)
                    }
                }

                // Each work order has its own try, so one failure does not stop the rest of the
                // batch.
                try {
                    syncWorkOrderToServer(
                        workOrderId = workOrderId,
                        workOrder = EntityMapper.toModel(wo),
                        services = services,
                        images = imageEntities.map { it.imagePath }
                    )
                } catch (e: Exception) {
                    failures++
                    Log.e("WorkOrderRepository", "Error syncing WO ${wo.id}", e)
                }
            }

            // Photos are retried after all work orders, so server ids gained in this batch are
            // already in place.
            syncPendingImages()
            // The error is raised only after the image pass. The outer catch records it as a
            // transport failure and rethrows it to the caller.
            if (failures > 0) {
                throw Exception("One or more work orders failed to upload")
            }
            networkStateMonitor.recordSuccess()
        } catch (e: Exception) {
            Log.e("WorkOrderRepository", "Error syncing pending work orders", e)
            networkStateMonitor.recordTransportFailure(e)
            throw e
        }
    }
    
    /**
     * The count adds rows: one unsynced work order plus one queued mutation for the same job
     * counts as 2.
     */
    suspend fun pendingSyncCount(): Int {
        val unsyncedWOs = database.workOrderDao().getUnsyncedWorkOrders().size
        return unsyncedWOs + database.pendingMutationDao().count()
    }

    /** Job ids that still have unsynced work orders or queued mutations. */
    suspend fun pendingJobIds(): Set<Int> {
        // The two sets are merged, so a job listed in both appears once.
        val woJobs = database.workOrderDao().getUnsyncedWorkOrders().map { it.jobId }.toSet()
        val outboxJobs = database.pendingMutationDao().pendingJobIds().toSet()
        return woJobs + outboxJobs
    }
}
