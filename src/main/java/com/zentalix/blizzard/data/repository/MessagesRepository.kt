/*
 * Loads incoming messages and notification counts through the API service, and checks
 * networkStateMonitor before each request. Successful fetches call recordSuccess and thrown
 * exceptions call recordTransportFailure, so these calls feed the monitor's reliability verdict.
 * Message lists are written to a JSON disk cache under a key built from every query parameter, and
 * that key is read back when the network is judged unreliable or a fetch fails. Notification
 * counts fall back to default values instead of failing, and a flow re-fetches them every 30
 * seconds.
 */
package com.zentalix.blizzard.data.repository

import android.content.Context
import android.util.Log
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.model.Message
import com.zentalix.blizzard.data.model.NotificationCounts
import com.zentalix.blizzard.util.JsonDiskCache
import com.zentalix.blizzard.util.NetworkStateMonitor
import com.zentalix.blizzard.util.rethrowIfCancellation
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

@Singleton
class MessagesRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val apiService: BlizzardApiService,
    private val networkStateMonitor: NetworkStateMonitor,
) {

    private val cache = JsonDiskCache(context)
    private val cacheKey = "messages.json"

    suspend fun getMessages(
        status: String? = null,
        type: String? = null,
        limit: Int = 100,
        offset: Int = 0
    ): Result<List<Message>> {
        // Each parameter combination gets its own cache file, e.g. status null, type "sms", limit
        // 100, offset 0 gives "messages_all_sms_100_0.json", so pages never overwrite one another.
        val cacheScopeKey = "messages_${status ?: "all"}_${type ?: "all"}_${limit}_${offset}.json"
        return try {
            // The offline path returns early without touching the API, and an empty cached list
            // counts as no cache here, so it yields a failure.
            if (!networkStateMonitor.isNetworkReliable()) {
                val cachedForScope = cachedMessagesFor(cacheScopeKey)
                return if (!cachedForScope.isNullOrEmpty()) {
                    Result.success(cachedForScope)
                } else {
                    Result.failure(Exception("No internet and no cached messages yet. Sync once online."))
                }
            }

            val response = apiService.getIncomingMessages(status, type, limit, offset)
            // Both the HTTP status and the body's success flag must hold; a missing item list is
            // cached as an empty list, so a later offline call for this key reports failure.
            if (response.isSuccessful && response.body()?.success == true) {
                val messages = response.body()?.items().orEmpty()
                cache.write(cacheScopeKey, messages)
                networkStateMonitor.recordSuccess()
                Result.success(messages)
            } else {
                // Unlike the offline path, this fallback accepts an empty cached list, and no
                // success is recorded with the monitor.
                cachedMessagesFor(cacheScopeKey)?.let { Result.success(it) }
                    ?: Result.failure(Exception(response.message() ?: "Failed to fetch messages"))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // wrapped in a Result.
            throw e
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            // The failure is reported to the monitor before the cache fallback, whether or not
            // cached data exists.
            networkStateMonitor.recordTransportFailure(e)
            cachedMessagesFor(cacheScopeKey)?.let { Result.success(it) } ?: Result.failure(e)
        }
    }

    /**
     * An anonymous TypeToken subclass keeps the generic List<Message> type that erasure would
     * lose, so Gson can rebuild the list elements.
     */
    private fun cachedMessagesFor(scopeKey: String): List<Message>? {
        val type = object : TypeToken<List<Message>>() {}.type
        return cache.readList(scopeKey, type)
    }

    private fun cachedMessages(): List<Message>? {
        val type = object : TypeToken<List<Message>>() {}.type
        return cache.readList(cacheKey, type)
    }

    suspend fun markMessageAsRead(messageId: Int, messageType: String): Result<Boolean> {
        return try {
            // Check network
            if (!networkStateMonitor.isCurrentlyOnline()) {
                // No request is attempted while offline, and nothing is queued for a later retry.
                return Result.failure(Exception("No internet connection"))
            }

            val response = apiService.markMessageRead(messageId)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else {
                // The error text comes from the response body, whereas getMessages uses the HTTP
                // status message.
                Result.failure(Exception(response.body()?.message ?: "Failed to mark message as read"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MessagesRepository", "Error marking message as read", e)
            Result.failure(e)
        }
    }

    /**
     * Get notification counts
     * Falls back to empty default counts when offline or on error
     */
    suspend fun getNotificationCounts(): Result<NotificationCounts> {
        return try {
            // When no internet, return default values immediately for responsive UI
            if (!networkStateMonitor.isNetworkReliable()) {
                // Offline returns success with default counts, so callers cannot tell offline from
                // a true zero.
                return Result.success(NotificationCounts(false, 0, 0, 0))
            }

            val response = apiService.getNotificationCounts()
            if (response.isSuccessful && response.body()?.success == true) {
                networkStateMonitor.recordSuccess()
                // The non-null assertion holds because the condition above read success from a
                // non-null body.
                Result.success(response.body()!!)
            } else {
                Result.success(NotificationCounts(false, 0, 0, 0))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            rethrowIfCancellation(e)

            // On errors, return default values instead of failure for responsive UI
            networkStateMonitor.recordTransportFailure(e)

            Log.w("MessagesRepository", "Error fetching notification counts, using defaults", e)
            // Errors also become a successful default result; only cancellation escapes this
            // method.
            Result.success(NotificationCounts(false, 0, 0, 0))
        }
    }

    /**
     * The flow is cold, so each collector runs its own polling loop, which ends only when that
     * collector is cancelled.
     */
    fun getNotificationCountsFlow(): Flow<NotificationCounts> = flow {
        // Poll every 30 seconds for notification counts
        while (true) {
            val result = getNotificationCounts()
            if (result.isSuccess) {
                emit(result.getOrThrow())
            } else {
                // Use default values if error (no internet, etc.) for responsive UI
                if (result.exceptionOrNull() !is kotlinx.coroutines.CancellationException) {
                    Log.e("MessagesRepository", "Error in notification flow", result.exceptionOrNull())
                }
                emit(NotificationCounts(false, 0, 0, 0))
            }
            // The 30000 ms wait is a suspension point where cancellation of the collector stops
            // the loop.
            delay(30000) // Poll every 30 seconds
        }
    }
}
