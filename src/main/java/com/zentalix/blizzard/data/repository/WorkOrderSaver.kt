/*
 * Saves one work order for a job into the local database and returns its row ID. The work order is
 * either inserted as a new row or merged into the job's latest open one, and its service lines and
 * image paths are then written against the resulting ID. Status comes from the explicit value when
 * given and is otherwise inferred from the timestamps. Every work order row written here is marked
 * unsynced.
 */
package com.zentalix.blizzard.data.repository

import android.util.Log
import com.zentalix.blizzard.data.local.entity.WorkOrderEntity
import com.zentalix.blizzard.data.local.entity.WorkOrderImageEntity
import com.zentalix.blizzard.data.local.entity.WorkOrderServiceEntity
import com.zentalix.blizzard.data.model.WorkOrder
import com.zentalix.blizzard.data.model.WorkOrderService

/**
 * Holds the inputs for a single save; captured supplies latitude as first and longitude as second,
 * and may be null.
 */
internal class WorkOrderSaver(
    private val workOrder: WorkOrder,
    private val verifiedJobId: Int,
    private val captured: Pair<Double, Double>?,
    private val repository: WorkOrderRepository,
    private val services: List<WorkOrderService>,
    private val images: List<String>
) {
    /**
     * Throws when an insert yields an ID of zero or less; otherwise returns the new or existing
     * work order ID.
     */
    suspend operator fun invoke(): Long {
        // Accept explicit workOrder.status if provided; otherwise infer it from the timestamps.
        val inferredStatus = workOrder.status
            ?: when {
                // Completion is checked before start, so completedAt set with startedAt 500 gives
                // "completed", while startedAt 0 and no completedAt gives "pending".
                workOrder.completedAt != null -> "completed"
                workOrder.startedAt > 0L -> "processing"
                else -> "pending"
            }

        val workOrderEntity = WorkOrderEntity(
            jobId = verifiedJobId,
            startedAt = workOrder.startedAt,
            completedAt = workOrder.completedAt,
            notes = workOrder.notes,
            workOrderNumber = workOrder.workOrderNumber,
            status = inferredStatus,
            depthBand = workOrder.depthBand,
            depthMinIn = workOrder.depthMinIn,
            depthMaxIn = workOrder.depthMaxIn,
            captureLatitude = captured?.first,
            captureLongitude = captured?.second,
            synced = false
        )
        
        // The job's latest work order picks the path: with none, or with one already completed, a
        // fresh row is inserted; an open one is updated in place.
        val existingWorkOrder = repository.database.workOrderDao().getLatestWorkOrderForJob(verifiedJobId)
        
        val woId = if (existingWorkOrder == null || existingWorkOrder.completedAt != null) {
            repository.database.workOrderDao().insertWorkOrder(workOrderEntity).also {
                Log.d("WorkOrderRepository", "Created new work order with ID: $it")
                // The log runs before the check, so an invalid ID is still recorded before the
                // exception.
                if (it <= 0L) throw Exception("Failed to create work order - invalid ID: $it")
            }
        } else {
            // Without an explicit or inferable status, keep the open work order's current one
            val finalStatus = when {
                workOrder.status != null -> workOrder.status
                workOrder.completedAt != null -> "completed"
                workOrder.startedAt > 0L -> "processing"
                else -> existingWorkOrder.status ?: "pending"
            }
            
            // copy keeps the stored ID and job; startedAt and completedAt always take the new
            // values, while notes, depth fields and each coordinate keep their stored values when
            // the new ones are null.
            val updatedWorkOrder = existingWorkOrder.copy(
                startedAt = workOrder.startedAt,
                completedAt = workOrder.completedAt,
                notes = workOrder.notes ?: existingWorkOrder.notes,
                status = finalStatus,
                depthBand = workOrder.depthBand ?: existingWorkOrder.depthBand,
                depthMinIn = workOrder.depthMinIn ?: existingWorkOrder.depthMinIn,
                depthMaxIn = workOrder.depthMaxIn ?: existingWorkOrder.depthMaxIn,
                captureLatitude = captured?.first ?: existingWorkOrder.captureLatitude,
                captureLongitude = captured?.second ?: existingWorkOrder.captureLongitude,
                synced = false
            )
            repository.database.workOrderDao().updateWorkOrder(updatedWorkOrder)
            // This path returns the existing row's ID, since the update call's result is not used.
            existingWorkOrder.id.also { Log.d("WorkOrderRepository", "Using existing work order ID: $it") }
        }

        // Service rows are only inserted, each with ID 0, and nothing here removes rows already
        // linked to the order, so repeated saves to an open order add more rows.
        if (services.isNotEmpty()) {
            val serviceEntities = services.map { service ->
                val validatedServiceId = service.serviceId?.let { sid ->
                    if (repository.database.serviceDao().getServiceById(sid) != null) sid
                    else {
                        Log.w("WorkOrderRepository", "Service ${service.serviceId} not found in local database, setting to null")
                        null
                    }
                }
                WorkOrderServiceEntity(
                    0L,
                    workOrderId = woId,
                    serviceId = validatedServiceId,
                    serviceType = service.serviceType,
                    amount = service.amount,
                    notes = service.notes,
                    completionPct = service.completionPct ?: 100,
                    quantity = service.quantity ?: 1.0,
                    System.currentTimeMillis()
                )
            }
            Log.d("WorkOrderRepository", "Inserting ${serviceEntities.size} work order services")
            repository.database.workOrderServiceDao().insertWorkOrderServices(serviceEntities)
            Log.d("WorkOrderRepository", "Successfully inserted work order services")
        }

        if (images.isNotEmpty()) {
            // Each path becomes its own image row linked to woId, in the order given.
            val imageEntities = images.map { imagePath ->
                WorkOrderImageEntity(workOrderId = woId, imagePath = imagePath)
            }
            Log.d("WorkOrderRepository", "Inserting ${imageEntities.size} work order images")
            repository.database.workOrderImageDao().insertWorkOrderImages(imageEntities)
            Log.d("WorkOrderRepository", "Successfully inserted work order images")
        }

        return woId
    }
}
