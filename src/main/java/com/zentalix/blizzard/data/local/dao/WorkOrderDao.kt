/*
 * Stores work orders locally. Inserts return the new row id, getLatestWorkOrderForJob finds the
 * row that WorkOrderSaver may reuse, and getUnsyncedWorkOrders lists rows still marked synced = 0
 * in id order.
 */
package com.zentalix.blizzard.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.zentalix.blizzard.data.local.entity.WorkOrderEntity

@Dao
interface WorkOrderDao {
    /** Returns the new row id. */
    @Insert
    suspend fun insertWorkOrder(workOrder: WorkOrderEntity): Long

    @Update
    suspend fun updateWorkOrder(workOrder: WorkOrderEntity)

    @Query("SELECT * FROM workorders WHERE id = :id")
    suspend fun getWorkOrderById(id: Long): WorkOrderEntity?

    @Query("SELECT * FROM workorders WHERE synced = 0 ORDER BY id")
    suspend fun getUnsyncedWorkOrders(): List<WorkOrderEntity>

    /**
     * The newest startedAt wins and a higher id breaks ties, so two rows both started at 0 return
     * the one inserted later.
     */
    @Query("SELECT * FROM workorders WHERE jobId = :jobId ORDER BY startedAt DESC, id DESC LIMIT 1")
    suspend fun getLatestWorkOrderForJob(jobId: Int): WorkOrderEntity?
}
