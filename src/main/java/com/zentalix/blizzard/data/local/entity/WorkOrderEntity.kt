/*
 * Room row for one work order: job link, start and completion times, depth range, capture
 * coordinates and sync state, with defaults from serverId onward.
 */
package com.zentalix.blizzard.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexes on jobId and synced speed lookups by job or by sync flag; id 0 lets Room generate the
 * key on insert, and lastSynced is stamped when the object is built.
 */
@Entity(tableName = "workorders", indices = [Index("jobId"), Index("synced")])
data class WorkOrderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val jobId: Int,
    val startedAt: Long,
    val completedAt: Long?,
    val notes: String?,
    val workOrderNumber: String?,
    val serverId: Long? = null,
    val status: String? = null,
    val depthBand: String? = null,
    val depthMinIn: Double? = null,
    val depthMaxIn: Double? = null,
    val captureLatitude: Double? = null,
    val captureLongitude: Double? = null,
    val synced: Boolean = false,
    val lastSynced: Long = System.currentTimeMillis(),
)
