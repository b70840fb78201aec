/*
 * Room row linking one local image path to a work order by its Long id.
 */
package com.zentalix.blizzard.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * synced starts false, and lastSynced takes the clock time when the object is constructed, not
 * when it is inserted.
 */
@Entity(tableName = "workorder_images", indices = [Index("workOrderId")])
data class WorkOrderImageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val workOrderId: Long,
    val imagePath: String,
    val serverImagePath: String? = null,
    val synced: Boolean = false,
    val lastSynced: Long = System.currentTimeMillis(),
)
