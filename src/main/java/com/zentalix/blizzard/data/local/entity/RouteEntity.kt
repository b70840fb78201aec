package com.zentalix.blizzard.data.local.entity

/**
 * lastSynced defaults to epoch milliseconds at construction when the caller omits it.
 */
data class RouteEntity(
    val id: Int,
    val routeName: String,
    val color: String?,
    val sortOrder: Int,
    val clientCount: Int,
    val lastSynced: Long = System.currentTimeMillis()
)
