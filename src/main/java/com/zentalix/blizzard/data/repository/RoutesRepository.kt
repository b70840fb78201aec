/*
 * Supplies route data by combining a remote API with a local database table. Reads go through the
 * table: getRoutesFlow streams it, and getRoutes tries a network sync first, but only when the
 * network monitor judges the connection reliable. It writes successful API results into the table
 * and reports success or transport failure back to the monitor. The sort, update, add and delete
 * calls go only to the API and leave the table as it is. Every method hands back a Result instead
 * of throwing, except for coroutine cancellation.
 */
package com.zentalix.blizzard.data.repository

import android.util.Log
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.data.local.mapper.EntityMapper
import com.zentalix.blizzard.data.model.Route
import com.zentalix.blizzard.util.NetworkStateMonitor
import com.zentalix.blizzard.util.rethrowIfCancellation
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class RoutesRepository @Inject constructor(
    private val apiService: BlizzardApiService,
    private val database: BlizzardDatabase,
    private val networkStateMonitor: NetworkStateMonitor
) {

    /**
     * Get a reactive flow of routes from local database
     */
    fun getRoutesFlow(): Flow<List<Route>> {
        // Each list the DAO flow emits is converted entity by entity, so collectors get models,
        // never entities.
        return database.routeDao().getAllRoutes().map { entities ->
            entities.map { EntityMapper.toModel(it) }
        }
    }

    /**
     * Network-first with a local fallback. It fails only when the local table is empty while
     * offline, or when an unexpected exception escapes both branches.
     */
    suspend fun getRoutes(): Result<List<Route>> {
        return try {
            // Check network reliability using our quality monitoring
            val shouldTryNetwork = networkStateMonitor.isNetworkReliable()
            
            if (shouldTryNetwork) {
                try {
                    val response = apiService.getRoutes()
                    // A 2xx reply whose body carries success=false counts as a server-side
                    // refusal. It falls through to local data without being recorded against the
                    // network.
                    if (response.isSuccessful && response.body()?.success == true) {
                        // A missing item list becomes an empty list, and that empty list is still
                        // returned as the success value.
                        val routes = response.body()?.items() ?: emptyList()
                        
                        // Convert to entities and save to Room
                        val routeEntities = routes.map { EntityMapper.toEntity(it) }
                        // Storing runs before recordSuccess, so a failing insert is caught below
                        // and recorded as a transport failure.
                        database.routeDao().insertRoutes(routeEntities)
                        
                        // Record successful network operation
                        networkStateMonitor.recordSuccess()
                        
                        // Returns the server list directly rather than re-reading the table.
                        return Result.success(routes)
                    } else {
                        // Server issue, but don't record as network failure
                        Log.w("RoutesRepository", "API request failed: ${response.code()}, using local data")
                    }
                } catch (e: CancellationException) {
                    // Never swallow coroutine cancellation
                    throw e
                } catch (e: Exception) {
                    // Rethrow if the exception signals cancellation
                    rethrowIfCancellation(e)
                    // Record network failure for quality tracking
                    networkStateMonitor.recordTransportFailure(e)
                    // After the failure is recorded, control continues to the local fallback
                    // instead of returning an error.
                    Log.w("RoutesRepository", "Failed to sync routes from API, using local data", e)
                }
            } else {
                // Network is considered unreliable, skip API call
                Log.d("RoutesRepository", "Network unreliable (${networkStateMonitor.getNetworkQualityInfo()}), using local data")
            }

            // Fall back to local data
            val localEntities = database.routeDao().getAllRoutes().first()
            // first() takes a single snapshot of the DAO flow instead of collecting it.
            val localRoutes = localEntities.map { EntityMapper.toModel(it) }
            
            // With an empty table, offline gives a failure, but online (say, after an HTTP 500)
            // gives success with an empty list.
            if (localRoutes.isEmpty() && !networkStateMonitor.isCurrentlyOnline()) {
                Result.failure(Exception("No internet connection and no local data available"))
            } else {
                Result.success(localRoutes)
            }
        } catch (e: CancellationException) {
            // Preserve cooperative cancellation
            throw e
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            // Wraps errors from either branch, such as a failing DAO read, with the original
            // exception kept as the cause.
            Result.failure(Exception("Error fetching routes: ${e.message}", e))
        }
    }

    suspend fun updateRouteSort(routeIds: List<Int>): Result<Boolean> {
        return try {
            // The ids are serialized as a JSON array string, for example listOf(3, 1, 2) becomes
            // "[3,1,2]".
            val routesJson = Gson().toJson(routeIds)
            val response = apiService.updateRouteSort(routesJson)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else {
                // The server's message is preferred, and the fixed text is used only when the body
                // or its message is null.
                Result.failure(Exception(response.body()?.message ?: "Failed to update route sort"))
            }
        } catch (e: Exception) {
            // These methods catch Exception directly, so cancellation depends on
            // rethrowIfCancellation being called first.
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * The local table is not touched, so getRoutesFlow shows the change only after a later
     * getRoutes sync.
     */
    suspend fun updateRoute(routeId: Int, routeName: String?, color: String?): Result<Boolean> {
        return try {
            val response = apiService.updateRoute(routeId, routeName, color)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else {
                Result.failure(Exception(response.body()?.message ?: "Failed to update route"))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * Success is reported as a bare true, and no new route or id is returned.
     */
    suspend fun addRoute(routeName: String?, color: String?): Result<Boolean> {
        return try {
            val response = apiService.addRoute(routeName, color)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else {
                Result.failure(Exception(response.body()?.message ?: "Failed to add route"))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * A failed delete leaves local rows as they are, the same as a successful one does.
     */
    suspend fun deleteRoute(routeId: Int): Result<Boolean> {
        return try {
            val response = apiService.deleteRoute(routeId)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else {
                Result.failure(Exception(response.body()?.message ?: "Failed to delete route"))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }
}
