/*
 * Reads and writes the local routes table. getAllRoutes is a Flow for observers, getRouteByName is
 * a one-shot lookup, and both inserts overwrite any row they conflict with instead of failing.
 */
package com.zentalix.blizzard.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zentalix.blizzard.data.local.entity.RouteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RouteDao {
    /**
     * Rows are ordered by sortOrder, and routes with the same sortOrder fall back to name order.
     */
    @Query("SELECT * FROM routes ORDER BY sortOrder, routeName")
    fun getAllRoutes(): Flow<List<RouteEntity>>

    /** Route names match without regard to case, as on the server. */
    @Query("SELECT * FROM routes WHERE routeName = :name COLLATE NOCASE LIMIT 1")
    suspend fun getRouteByName(name: String?): RouteEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRoute(route: RouteEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRoutes(routes: List<RouteEntity>)
}
