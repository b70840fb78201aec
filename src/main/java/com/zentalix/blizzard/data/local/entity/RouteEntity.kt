/*
 * Room entity holding one route per row in the "routes" table, keyed by an id the caller supplies,
 * not generated.
 */
package com.zentalix.blizzard.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * lastSynced defaults to the creation time in epoch milliseconds unless a value is passed.
 */
@Entity(tableName = "routes")
data class RouteEntity(
    @PrimaryKey val id: Int,
    val routeName: String,
    val color: String?,
    val sortOrder: Int,
    val clientCount: Int,
    val lastSynced: Long = System.currentTimeMillis()
)
