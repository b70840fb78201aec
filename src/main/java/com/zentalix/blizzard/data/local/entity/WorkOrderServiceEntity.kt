/*
 * Room row for one service line on a work order: its type, amount, notes, completion and quantity.
 */
package com.zentalix.blizzard.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Defaults describe one full unit (completionPct 100, quantity 1.0); serviceId may be null, and
 * unlike the other two tables this one has no synced column.
 */
@Entity(tableName = "workorder_services", indices = [Index("workOrderId"), Index("serviceId")])
data class WorkOrderServiceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val workOrderId: Long,
    val serviceId: Int?,
    val serviceType: String,
    val amount: Double?,
    val notes: String?,
    val completionPct: Int? = 100,
    val quantity: Double? = 1.0,
    val lastSynced: Long = System.currentTimeMillis(),
)
