/*
 * Wraps the user-account endpoints in Result values, and every public method goes through call. A
 * response counts as a success only when it is HTTP 2xx, has a body, and its success flag is true.
 * Anything else becomes a failure with a readable message, and thrown exceptions also become
 * failures.
 */
package com.zentalix.blizzard.data.repository

import android.content.Context
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.api.UsersResponse
import com.zentalix.blizzard.data.model.ApiResponse
import com.zentalix.blizzard.util.rethrowIfCancellation
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Response

/** The user accounts the superadmin manages. Every call goes to the server; nothing is cached. */
@Singleton
class UsersRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val apiService: BlizzardApiService
) {
    suspend fun getUsers(): Result<UsersResponse> = call({ apiService.getUsers() }) { it.success }

    suspend fun createUser(fields: Map<String, String>): Result<ApiResponse> =
        call({ apiService.createUser(fields) }) { it.success }

    /** The user's id travels in fields["user_id"]. */
    suspend fun updateUser(fields: Map<String, String>): Result<ApiResponse> {
        // A missing or non-numeric user_id fails here, before any network request is made.
        val userId = fields["user_id"]?.toIntOrNull()
            ?: return Result.failure(IllegalArgumentException("Missing user_id"))
        return call({ apiService.updateUser(userId, fields) }) { it.success }
    }

    suspend fun deleteUser(userId: Int): Result<ApiResponse> =
        call({ apiService.deleteUser(userId) }) { it.success }

    /** A failure carries the error body's message, or the HTTP status when there is none. */
    private suspend fun <T : Any> call(
        request: suspend () -> Response<T>,
        succeeded: (T) -> Boolean
    ): Result<T> = try {
        val response = request()
        val body = response.body()
        if (response.isSuccessful && body != null && succeeded(body)) {
            Result.success(body)
        } else {
            // A 2xx reply whose success flag is false has no error body, so its message comes out
            // as "HTTP 200: " followed by the status text.
            val errorMessage = response.errorBodyMessage() ?: "HTTP ${response.code()}: ${response.message()}"
            Result.failure(Exception(errorMessage))
        }
    } catch (e: Exception) {
        // Coroutine cancellation has to pass through rather than turn into a failed Result.
        rethrowIfCancellation(e)
        Result.failure(e)
    }
}
