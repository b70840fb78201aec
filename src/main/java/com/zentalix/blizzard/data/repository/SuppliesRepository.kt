/*
 * Wraps the supplies API with a JSON cache in SharedPreferences and an offline queue for removal
 * logs. Each read method checks connectivity first and calls the API when online. It stores
 * successful results and falls back to the cached copy when offline, on an unsuccessful response
 * or on a thrown error, returning a failure only when nothing usable is cached. Removal logging
 * sends directly when online; when offline, or when the call throws, it writes the payload as a
 * pending mutation row, schedules a sync and returns a placeholder. pushSupplyRemoval later
 * replays that payload with its stored submission token and throws on any non-success response.
 */
package com.zentalix.blizzard.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.data.local.entity.PendingMutationEntity
import com.zentalix.blizzard.data.model.Supply
import com.zentalix.blizzard.data.model.SupplyBucketSize
import com.zentalix.blizzard.data.model.SupplyRemoval
import com.zentalix.blizzard.data.model.User
import com.zentalix.blizzard.util.NetworkStateMonitor
import com.zentalix.blizzard.worker.SyncScheduler
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

@Singleton
class SuppliesRepository @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val apiService: BlizzardApiService,
    private val database: BlizzardDatabase,
    private val networkStateMonitor: NetworkStateMonitor
) {

    /**
     * One private preferences file holds all four cache keys, and each successful fetch replaces
     * its key's whole value.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * The unit that is cached and returned: supplies plus the material filter labels that go with
     * them.
     */
    data class SuppliesPage(
        val supplies: List<Supply>,
        val materials: List<String>
    )

    /** Fetch supplies; optional supply type filter on the API. */
    suspend fun getSupplies(supplyType: String? = null): Result<List<Supply>> {
        // Delegates to getSuppliesPage, so the same offline and fallback rules apply; only the
        // material labels are dropped.
        return getSuppliesPage(supplyType).map { it.supplies }
    }

    /** Fetch supplies plus material filters; falls back to the cache when offline or on failure. */
    suspend fun getSuppliesPage(supplyType: String? = null): Result<SuppliesPage> {
        return try {
            // The connectivity check comes before any request, so offline with no cache yields a
            // failure without a network attempt.
            if (!networkStateMonitor.isCurrentlyOnline()) {
                return loadCachedPage(supplyType)
                    ?: Result.failure(Exception("Supplies need a connection. Try again when you're back online."))
            }
            val response = apiService.getSupplies(supplyType)
            // `success == true` only matches a non-null body, which is why the next line can use
            // `!!`.
            if (response.isSuccessful && response.body()?.success == true) {
                val body = response.body()!!
                val page = SuppliesPage(body.items(), body.materialFilters())
                // Only the unfiltered page is cached; a filtered fallback filters it on reading.
                if (supplyType.isNullOrBlank()) cachePage(page)
                Result.success(page)
            } else {
                // A cached copy, filtered by supplyType, is preferred over the server's error, so
                // a rejected request can still come back as a success carrying older data.
                loadCachedPage(supplyType)
                    ?: Result.failure(Exception(response.message()))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching supplies", e)
            // Any exception, whether network or parsing, takes the same cache-first fallback.
            loadCachedPage(supplyType) ?: Result.failure(e)
        }
    }

    /**
     * Cold flow: every collection reruns the request and emits exactly one Result.
     */
    fun getSuppliesFlow(supplyType: String? = null): Flow<Result<List<Supply>>> = flow {
        emit(getSupplies(supplyType))
    }

    suspend fun getBucketSizes(): Result<List<SupplyBucketSize>> {
        return try {
            if (!networkStateMonitor.isCurrentlyOnline()) {
                return loadCachedBucketSizes() ?: Result.failure(Exception("No internet connection"))
            }
            val response = apiService.getBucketSizes()
            if (response.isSuccessful && response.body()?.success == true) {
                val items = response.body()!!.items()
                // The cache is overwritten on every successful fetch, even with an empty list, and
                // is never filtered on reading.
                cacheBucketSizes(items)
                Result.success(items)
            } else {
                loadCachedBucketSizes() ?: Result.failure(Exception(response.message()))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching bucket sizes", e)
            loadCachedBucketSizes() ?: Result.failure(e)
        }
    }

    suspend fun getActiveUsers(): Result<List<User>> {
        return try {
            if (!networkStateMonitor.isCurrentlyOnline()) {
                return loadCachedUsers() ?: Result.failure(Exception("No internet connection"))
            }
            val response = apiService.getActiveUsers()
            if (response.isSuccessful && response.body()?.success == true) {
                // A missing items list is cached and returned as an empty list.
                val users: List<User> = response.body()?.items() ?: emptyList()
                cacheUsers(users)
                Result.success(users)
            } else {
                loadCachedUsers() ?: Result.failure(Exception(response.message()))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching active users", e)
            loadCachedUsers() ?: Result.failure(e)
        }
    }

    /** Logs a removal; when offline or on a request error it is queued and a placeholder is returned. */
    suspend fun logRemoval(
        supplyId: Int,
        removalDate: String,
        removalTime: String?,
        bucketSizeId: Int,
        bucketCount: Double,
        userId: Int,
        notes: String?
    ): Result<SupplyRemoval> {
        // One token per call is used for both the direct request and any queued copy, so a replay
        // carries the same token as the attempt before it.
        val submissionToken = UUID.randomUUID().toString()

        // When offline no request is tried; the removal goes straight to the queue.
        if (!networkStateMonitor.isCurrentlyOnline()) {
            enqueueSupplyRemoval(
                supplyId = supplyId,
                removalDate = removalDate,
                removalTime = removalTime,
                bucketSizeId = bucketSizeId,
                bucketCount = bucketCount,
                userId = userId,
                notes = notes,
                submissionToken = submissionToken
            )
            SyncScheduler.enqueueSoon(appContext)
            // The placeholder has id 0 and tonsRemoved 0.0.
            return Result.success(
                pendingRemovalPlaceholder(
                    supplyId, removalDate, removalTime, bucketSizeId, bucketCount, userId, notes
                )
            )
        }

        return try {
            val response = apiService.logSupplyRemoval(
                supplyId = supplyId,
                bucketCount = bucketCount,
                bucketSizeId = bucketSizeId,
                removalDate = removalDate,
                removalTime = removalTime,
                submissionToken = submissionToken,
                userId = userId,
                notes = notes
            )
            // The server's fields are merged with the request arguments. A missing removalId also
            // becomes 0, so an id of 0 alone does not show that a removal was queued.
            if (response.isSuccessful && response.body()?.success == true) {
                val body = response.body()!!
                Result.success(
                    SupplyRemoval(
                        id = body.removalId ?: 0,
                        supplyId = supplyId,
                        removalDate = removalDate,
                        removalTime = removalTime,
                        bucketSizeId = bucketSizeId,
                        bucketCount = bucketCount,
                        tonsRemoved = body.tonsRemoved ?: 0.0,
                        userId = userId,
                        userName = body.user?.username,
                        userFullName = body.user?.fullName,
                        supplyType = body.supply?.supplyType,
                        locationName = body.supply?.locationName,
                        bucketSize = null,
                        notes = notes
                    )
                )
            } else {
                // A server rejection is returned as a failure and not queued; only thrown errors
                // fall back to the offline queue. Its message is in the error body, which body() lacks.
                val error = response.body()?.message
                    ?: response.errorBodyMessage()
                    ?: response.message()
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            // Thrown errors, such as timeouts or I/O failures, queue the removal and still report
            // success with a placeholder.
            Log.e(TAG, "Error logging removal; queueing offline", e)
            enqueueSupplyRemoval(
                supplyId = supplyId,
                removalDate = removalDate,
                removalTime = removalTime,
                bucketSizeId = bucketSizeId,
                bucketCount = bucketCount,
                userId = userId,
                notes = notes,
                submissionToken = submissionToken
            )
            SyncScheduler.enqueueSoon(appContext)
            Result.success(
                pendingRemovalPlaceholder(
                    supplyId, removalDate, removalTime, bucketSizeId, bucketCount, userId, notes
                )
            )
        }
    }

    /** Syncs a queued LOG_SUPPLY_REMOVAL mutation. */
    suspend fun pushSupplyRemoval(payloadJson: String) {
        // Expects the shape written by enqueueSupplyRemoval. Malformed JSON or a missing required
        // key throws JSONException, which propagates to the caller.
        val json = JSONObject(payloadJson)
        // JSONObject.put with a null value leaves the key out, so a null note is absent from the
        // payload and `has` returns false here.
        val notes = if (json.has("notes") && !json.isNull("notes")) json.getString("notes") else null
        val supplyId = json.getInt("supplyId")
        val bucketCount = json.getDouble("bucketCount")
        val bucketSizeId = json.getInt("bucketSizeId")
        val removalDate = json.getString("removalDate")
        // An absent key gives "" from optString, and a stored JSON null gives "null"; both end up
        // as null.
        val removalTime = json.optString("removalTime").takeIf { it != "null" && it.isNotEmpty() }
        // Older payloads without a token get a stable one derived from the payload itself
        val submissionToken = json.optString("submissionToken").ifEmpty {
            // nameUUIDFromBytes hashes the payload bytes, so the same payload string yields the
            // same token on every retry.
            UUID.nameUUIDFromBytes(payloadJson.toByteArray()).toString()
        }

        // userId is read inline, and getInt throws if it is missing.
        val response = apiService.logSupplyRemoval(
            supplyId = supplyId,
            bucketCount = bucketCount,
            bucketSizeId = bucketSizeId,
            removalDate = removalDate,
            removalTime = removalTime,
            submissionToken = submissionToken,
            userId = json.getInt("userId"),
            notes = notes
        )
        // Unlike logRemoval, the error body is not read here, so the thrown message is the body's
        // message or the HTTP status message.
        if (!response.isSuccessful || response.body()?.success != true) {
            throw Exception(response.body()?.message ?: response.message())
        }
    }

    private suspend fun enqueueSupplyRemoval(
        supplyId: Int,
        removalDate: String,
        removalTime: String?,
        bucketSizeId: Int,
        bucketCount: Double,
        userId: Int,
        notes: String?,
        submissionToken: String
    ) {
        // These key names must match what pushSupplyRemoval reads; a null removalTime or notes
        // leaves its key out.
        val payload = JSONObject().apply {
            put("submissionToken", submissionToken)
            put("supplyId", supplyId)
            put("removalDate", removalDate)
            put("removalTime", removalTime)
            put("bucketSizeId", bucketSizeId)
            put("bucketCount", bucketCount)
            put("userId", userId)
            put("notes", notes)
        }
        // Stored under the kind "LOG_SUPPLY_REMOVAL", the mutation kind that pushSupplyRemoval's
        // doc names.
        database.pendingMutationDao().insert(
            PendingMutationEntity(
                kind = "LOG_SUPPLY_REMOVAL",
                payloadJson = payload.toString()
            )
        )
    }

    /**
     * Request fields are copied over, while every server-derived field is null, 0 or 0.0.
     */
    private fun pendingRemovalPlaceholder(
        supplyId: Int,
        removalDate: String,
        removalTime: String?,
        bucketSizeId: Int,
        bucketCount: Double,
        userId: Int,
        notes: String?
    ) = SupplyRemoval(
        id = 0,
        supplyId = supplyId,
        removalDate = removalDate,
        removalTime = removalTime,
        bucketSizeId = bucketSizeId,
        bucketCount = bucketCount,
        tonsRemoved = 0.0,
        userId = userId,
        userName = null,
        userFullName = null,
        supplyType = null,
        locationName = null,
        bucketSize = null,
        notes = notes
    )

    /**
     * Only the latest unfiltered page is kept; loadCachedPage applies the requested filter on top.
     */
    private fun cachePage(page: SuppliesPage) {
        // Both keys are written in one edit, so supplies and materials change together; apply()
        // commits to disk asynchronously.
        prefs.edit()
            .putString(KEY_SUPPLIES, gson.toJson(page.supplies))
            .putString(KEY_MATERIALS, gson.toJson(page.materials))
            .apply()
    }

    /**
     * Returns null rather than a failure when nothing usable is cached, so each caller supplies
     * its own error through `?:`.
     */
    private fun loadCachedPage(supplyType: String?): Result<SuppliesPage>? {
        val supplies = prefs.getString(KEY_SUPPLIES, null)?.let {
            try {
                gson.fromJson<List<Supply>>(
                    it,
                    object : TypeToken<List<Supply>>() {}.type
                )
            } catch (e: Exception) {
                // Corrupt supplies JSON counts as no cache at all, and a literal "null" value
                // leads to the same early return.
                null
            }
        } ?: return null
        // Materials are optional: a missing or corrupt value becomes an empty list, and labels are
        // then built from the cached supplies.
        val materials = prefs.getString(KEY_MATERIALS, null)?.let {
            try {
                gson.fromJson<List<String>>(
                    it,
                    object : TypeToken<List<String>>() {}.type
                )
            } catch (e: Exception) {
                emptyList()
            }
        }.orEmpty()
        // The filter uses exact, case-sensitive equality. Labels always come from the unfiltered
        // list: with cached types [A, B, A], no stored materials and a filter of "B", only the B
        // items are returned, with materials [A, B].
        val filtered = if (supplyType.isNullOrBlank()) supplies
        else supplies.filter { it.supplyType == supplyType }
        return Result.success(
            SuppliesPage(
                supplies = filtered,
                materials = materials.ifEmpty { supplies.map { it.supplyType }.distinct() }
            )
        )
    }

    private fun cacheBucketSizes(items: List<SupplyBucketSize>) {
        prefs.edit().putString(KEY_BUCKETS, gson.toJson(items)).apply()
    }

    /**
     * Corrupt JSON gives null, so the caller falls through to its error, while a stored literal
     * "null" gives a successful empty list.
     */
    private fun loadCachedBucketSizes(): Result<List<SupplyBucketSize>>? {
        val json = prefs.getString(KEY_BUCKETS, null) ?: return null
        return try {
            Result.success(
                gson.fromJson<List<SupplyBucketSize>>(json, object : TypeToken<List<SupplyBucketSize>>() {}.type)
                    ?: emptyList()
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun cacheUsers(users: List<User>) {
        prefs.edit().putString(KEY_USERS, gson.toJson(users)).apply()
    }

    /**
     * Follows the same rules as loadCachedBucketSizes: null on corrupt JSON and an empty list for
     * a stored "null".
     */
    private fun loadCachedUsers(): Result<List<User>>? {
        val json = prefs.getString(KEY_USERS, null) ?: return null
        return try {
            Result.success(
                gson.fromJson<List<User>>(json, object : TypeToken<List<User>>() {}.type) ?: emptyList()
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each cache lives under its own key in the same preferences file.
     */
    companion object {
        private const val TAG = "SuppliesRepository"
        private const val PREFS = "supplies_cache"
        private const val KEY_SUPPLIES = "supplies_json"
        private const val KEY_MATERIALS = "materials_json"
        private const val KEY_BUCKETS = "buckets_json"
        private const val KEY_USERS = "users_json"
    }
}
