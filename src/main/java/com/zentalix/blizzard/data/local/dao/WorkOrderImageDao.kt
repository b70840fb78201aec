package com.zentalix.blizzard.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zentalix.blizzard.data.local.entity.WorkOrderImageEntity

@Dao
interface WorkOrderImageDao {
    /** Writing a row with an existing id replaces it, which is how a photo is marked synced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWorkOrderImage(image: WorkOrderImageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWorkOrderImages(images: List<WorkOrderImageEntity>)

    @Query("SELECT * FROM workorder_images WHERE synced = 0 ORDER BY id")
    suspend fun getUnsyncedImages(): List<WorkOrderImageEntity>

    @Query("SELECT * FROM workorder_images WHERE workOrderId = :workOrderId ORDER BY id")
    suspend fun getImagesByWorkOrderIdSync(workOrderId: Long): List<WorkOrderImageEntity>
}
