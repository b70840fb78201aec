/*
 * Room access to the services table, keyed by jobId. Single-job reads return a Flow that emits
 * again on every table change, while the batch reads and deletes work on a list of job ids in a
 * single statement.
 */
package com.zentalix.blizzard.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zentalix.blizzard.data.local.entity.ServiceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ServiceDao {
    @Query("SELECT * FROM services WHERE jobId = :jobId")
    fun getServicesByJobId(jobId: Int): Flow<List<ServiceEntity>>

    /**
     * Room binds one parameter for each id in the list, and an empty list returns no services.
     */
    @Query("SELECT * FROM services WHERE jobId IN (:jobIds)")
    suspend fun getServicesByJobIds(jobIds: List<Int>): List<ServiceEntity>

    @Query("SELECT * FROM services WHERE id = :id")
    suspend fun getServiceById(id: Int): ServiceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertService(service: ServiceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertServices(services: List<ServiceEntity>)

    @Update
    suspend fun updateService(service: ServiceEntity)
    
    @Update
    suspend fun updateServices(services: List<ServiceEntity>)

    @Delete
    suspend fun deleteService(service: ServiceEntity)

    /**
     * Removes every service of one job, for example before that job's services are written again
     * through insertServices.
     */
    @Query("DELETE FROM services WHERE jobId = :jobId")
    suspend fun deleteServicesByJobId(jobId: Int)

    /**
     * Batch form of deleteServicesByJobId; an empty list deletes nothing.
     */
    @Query("DELETE FROM services WHERE jobId IN (:jobIds)")
    suspend fun deleteServicesByJobIds(jobIds: List<Int>)

    @Query("DELETE FROM services")
    suspend fun deleteAllServices()
}
