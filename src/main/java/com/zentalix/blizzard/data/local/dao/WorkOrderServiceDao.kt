/*
 * Stores the services done under a work order. Both inserts replace any row they conflict with,
 * and the read returns one work order's rows in id order.
 */
package com.zentalix.blizzard.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zentalix.blizzard.data.local.entity.WorkOrderServiceEntity

@Dao
interface WorkOrderServiceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWorkOrderService(service: WorkOrderServiceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWorkOrderServices(services: List<WorkOrderServiceEntity>)

    /**
     * Returns a plain list once per call rather than an observable Flow.
     */
    @Query("SELECT * FROM workorder_services WHERE workOrderId = :workOrderId ORDER BY id")
    suspend fun getServicesByWorkOrderIdSync(workOrderId: Long): List<WorkOrderServiceEntity>
}
