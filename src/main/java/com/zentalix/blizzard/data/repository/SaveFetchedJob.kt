package com.zentalix.blizzard.data.repository

import android.util.Log

import com.zentalix.blizzard.data.local.mapper.EntityMapper
import com.zentalix.blizzard.data.model.Job

import kotlin.jvm.internal.Ref

/**
 * Saves a job loaded from the API, with its client and services, to the database.
 * The saved job entity is stored in [savedJobEntity].
 */
internal suspend fun WorkOrderRepository.saveFetchedJob(
    client: com.zentalix.blizzard.data.model.Client?,
    savedJobEntity: Ref.ObjectRef<com.zentalix.blizzard.data.local.entity.JobEntity?>,
    job: Job
) {
    if (client != null) {
        val clientEntity = EntityMapper.toEntity(client)
        try {
            database.clientDao().insertClient(clientEntity)
            Log.d("WorkOrderRepository", "Saved client ${clientEntity.id} before job")
        } catch (e: Exception) {
            Log.e("WorkOrderRepository", "Failed to save client ${clientEntity.id}", e)
            // Don't throw - client might already exist, that's okay
            val existingClient = database.clientDao().getClientById(clientEntity.id)
            if (existingClient == null) {
                // Client doesn't exist and we couldn't save it, that's a real error
                throw e
            }
            Log.d("WorkOrderRepository", "Client ${clientEntity.id} already exists, continuing")
        }
    }
    
    // Then save the job
    var jobEntity = EntityMapper.toEntity(job)
    try {
        database.jobDao().insertJob(jobEntity)
        Log.d("WorkOrderRepository", "Inserted job entity with ID: ${jobEntity.id}")
    } catch (e: android.database.sqlite.SQLiteConstraintException) {
        Log.e("WorkOrderRepository", "Failed to insert job ${jobEntity.id} - foreign key constraint", e)
        // Check if job already exists
        val existingJob = database.jobDao().getJobById(jobEntity.id)
        if (existingJob != null) {
            Log.d("WorkOrderRepository", "Job ${jobEntity.id} already exists, using existing")
            jobEntity = existingJob
            savedJobEntity.element = jobEntity
        } else {
            throw e
        }
    }
    
    // Check if we already have a jobEntity (from existing job case)
    if (savedJobEntity.element != null) {
        // Job entity already set; services are not saved in this case
        return
    }
    
    savedJobEntity.element = jobEntity
    
    // Save services under the saved job entity's ID
    val actualJobId = jobEntity.id
    Log.d("WorkOrderRepository", "Saving services for job ID: $actualJobId (from entity)")
    // A null services list saves no services.
    job.services?.forEach { service ->
        val serviceEntity = EntityMapper.toEntity(service, actualJobId)
        try {
            database.serviceDao().insertService(serviceEntity)
            Log.d("WorkOrderRepository", "Saved service ${serviceEntity.id} for job $actualJobId")
        } catch (e: Exception) {
            Log.e("WorkOrderRepository", "Failed to save service ${serviceEntity.id} for job $actualJobId", e)
            // Rethrowing stops the loop; this function does not undo the client, job or services
            // saved before it.
            throw e
        }
    }
}
