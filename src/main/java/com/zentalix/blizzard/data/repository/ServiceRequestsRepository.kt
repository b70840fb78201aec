/*
 * Loads service requests from the API and keeps a JSON copy on disk for each combination of
 * filters. When the device is offline, the server rejects the call or the call throws, it returns
 * that stored copy instead. getServiceRequests checks connectivity first, then fetches, and saves
 * each good response before returning it. Status updates go straight to the server and touch
 * neither the cache nor the stored lists.
 */
package com.zentalix.blizzard.data.repository

import android.content.Context
import android.util.Log
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.model.ServiceRequest
import com.zentalix.blizzard.util.JsonDiskCache
import com.zentalix.blizzard.util.NetworkStateMonitor
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ServiceRequestsRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val apiService: BlizzardApiService,
    private val networkStateMonitor: NetworkStateMonitor
) {

    private val cache = JsonDiskCache(context)
    /**
     * Prefix of every cache key; with status "open" and no other filters the key becomes
     * "service_requests.json/open/null/null/null".
     */
    private val cacheKey = "service_requests.json"

    suspend fun getServiceRequests(
        status: String? = null,
        jobId: Int? = null,
        clientId: Int? = null,
        search: String? = null
    ): Result<List<ServiceRequest>> {

        // Each set of filters has its own cache entry, so a fallback returns the list fetched with
        // the same filters.
        val key = "$cacheKey/$status/$jobId/$clientId/$search"
        return try {
            val online = networkStateMonitor.isCurrentlyOnline()

            if (!online) {
                val cached = cachedRequests(key)
                // Offline treats a stored empty list as no data, while the fallbacks below return
                // any non-null stored list, even an empty one.
                if (!cached.isNullOrEmpty()) {
                    return Result.success(cached)
                }
                return Result.failure(
                    Exception("No internet and no cached service requests yet. Sync once online.")
                )
            }

            val response = apiService.getServiceRequests(status, jobId, clientId, search)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.success == true) {
                    val items = body.items()
                    // Overwrites the entry for these filters, an empty result included; if this
                    // write throws, the catch below serves the older copy.
                    cache.write(key, items)
                    Result.success(items)
                } else {
                    cachedRequests(key)?.let { return Result.success(it) }
                    Result.failure(Exception("API returned success=false"))
                }
            } else {
                cachedRequests(key)?.let { return Result.success(it) }
                Result.failure(Exception("HTTP ${response.code()}: ${response.message()}"))
            }
        } catch (e: Exception) {
            // Also catches failures from the connectivity check and the disk write, not just
            // network errors.
            cachedRequests(key)?.let { return Result.success(it) }
            Result.failure(e)
        }
    }

    private fun cachedRequests(key: String): List<ServiceRequest>? {
        // TypeToken keeps the element type that erasure would drop, so the JSON is rebuilt as
        // ServiceRequest objects.
        val type = object : TypeToken<List<ServiceRequest>>() {}.type
        return cache.readList(key, type)
    }

    suspend fun updateServiceRequestStatus(
        serviceRequestId: Int,
        status: String
    ): Result<Boolean> {
        return try {
            // No queue or cache here: an offline update fails at once and the caller must retry.
            if (!networkStateMonitor.isCurrentlyOnline()) {
                return Result.failure(Exception("No internet connection"))
            }

            val response = apiService.updateServiceRequestStatus(serviceRequestId, status)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else {
                // On an HTTP error Retrofit's body() is null, so the default text is used.
                val message = response.body()?.message
                    ?: "Failed to update service request status"
                Result.failure(Exception(message))
            }
        } catch (e: Exception) {
            Log.e("ServiceRequestsRepo", "Error updating service request status", e)
            Result.failure(e)
        }
    }
}
