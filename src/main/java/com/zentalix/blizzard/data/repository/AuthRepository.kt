/*
 * Handles sign-in, sign-out and access-token upkeep by calling BlizzardApiService and writing the
 * results into TokenManager, SessionManager and CookieManager. Login stores the returned token
 * pair and user. Logout and logoutAll ask the server to end the session, then wipe local tokens,
 * session and cookies even when that call fails. ensureFreshAccess is the shared check before
 * authenticated work: it returns at once while the access token is valid, and otherwise refreshes
 * it under a mutex so parallel callers run only one refresh at a time. Signed-in state counts as
 * true when either the token store or the session says so.
 */
package com.zentalix.blizzard.data.repository

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.model.LoginResponse
import com.zentalix.blizzard.data.model.User
import com.zentalix.blizzard.util.CookieManager
import com.zentalix.blizzard.util.SessionManager
import com.zentalix.blizzard.util.TokenManager
import com.zentalix.blizzard.util.rethrowIfCancellation
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Hilt shares one instance app-wide, which matters because refreshMutex only serializes refreshes
 * within a single instance.
 */
@Singleton
class AuthRepository @Inject constructor(
    private val apiService: BlizzardApiService,
    private val sessionManager: SessionManager,
    private val cookieManager: CookieManager,
    private val tokenManager: TokenManager,
    @ApplicationContext private val context: Context
) {

    /**
     * Serializes refreshes so that concurrent callers with an expired token do not each send the
     * same refresh token.
     */
    private val refreshMutex = Mutex()

    /**
     * Settings.Secure can return null for ANDROID_ID, so a fixed fallback string is sent instead.
     */
    private fun getDeviceId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown_device"
    }

    suspend fun login(username: String, password: String): Result<LoginResponse> {
        return try {
            val deviceId = getDeviceId()
            val response = apiService.login(username, password, deviceId, username)

            // Success needs both a 2xx status and success == true in the body; a 2xx with success
            // false or an empty body goes to the failure branch.
            if (response.isSuccessful && response.body()?.success == true) {
                // Save tokens from response body
                response.body()?.let { loginResponse ->
                    if (loginResponse.accessToken != null && loginResponse.refreshToken != null) {
                        // Tokens are stored only when both are present; if expiresIn is missing,
                        // 600 is saved in its place.
                        tokenManager.saveTokens(
                            accessToken = loginResponse.accessToken,
                            refreshToken = loginResponse.refreshToken,
                            expiresIn = loginResponse.expiresIn ?: 600
                        )
                    }

                    // Save user info to session
                    loginResponse.user?.let { user ->
                        sessionManager.saveUser(user)
                        // Load user's routes
                        loadUserRoutes(user.id)
                    }
                }

                // The !! cannot throw here because this branch required body()?.success == true,
                // which implies a non-null body.
                Result.success(response.body()!!)
            } else {
                // A refusal (401/403) has no body() in Retrofit; its message is in the error body.
                Result.failure(
                    Exception(response.body()?.message ?: response.errorBodyMessage() ?: "Login failed")
                )
            }
        } catch (e: Exception) {
            // Network and parsing exceptions become a failed Result, so callers only need to
            // inspect the Result.
            Result.failure(e)
        }
    }

    suspend fun getCurrentUser(): User? {
        return sessionManager.getCurrentUser()
    }

    fun getCurrentUserSync(): User? {
        return sessionManager.getCurrentUser()
    }

    suspend fun logout() {
        try {
            // The server call needs the stored refresh token; with none, logout only clears local
            // data.
            val refreshToken = tokenManager.getRefreshToken()
            if (refreshToken != null) {
                try {
                    apiService.logout(refreshToken)
                } catch (e: Exception) {
                    // A server failure is logged and ignored so that the local wipe in finally
                    // still runs.
                    Log.e("AuthRepository", "Error logging out on server", e)
                }
            }
        } catch (e: Exception) {
            Log.e("AuthRepository", "Error during logout", e)
        } finally {
            // Clear all local data
            tokenManager.clearTokens()
            sessionManager.clearSession()
            cookieManager.clearCookies()
        }
    }

    suspend fun logoutAll() {
        try {
            // Sends no refresh token and calls the server even when none is stored; the local wipe
            // follows either way.
            apiService.logoutAll()
        } catch (e: Exception) {
            Log.e("AuthRepository", "Error logging out all devices", e)
        } finally {
            // Clear all local data
            tokenManager.clearTokens()
            sessionManager.clearSession()
            cookieManager.clearCookies()
        }
    }

    fun isLoggedIn(): Boolean {
        // Either source is enough, e.g. a saved user with no tokens still counts as logged in.
        return tokenManager.isAuthenticated() || sessionManager.isLoggedIn()
    }

    /**
     * Makes sure a usable access token is present, refreshing it under a lock if needed.
     * Only an explicit 401/403 on refresh signs the user out; other failures keep the session.
     */
    suspend fun ensureFreshAccess(): Boolean {
        // Without a refresh token nothing can be refreshed, so the answer falls back to whether a
        // user is saved in the session.
        if (!tokenManager.hasRefreshToken()) {
            return sessionManager.isLoggedIn()
        }
        // Fast path outside the lock: a present, unexpired access token needs no network call.
        if (!tokenManager.isAccessTokenExpired() && tokenManager.getAccessToken() != null) {
            return true
        }

        return try {
            refreshMutex.withLock {
                // Another caller may have refreshed while we waited for the lock
                if (!tokenManager.isAccessTokenExpired() && tokenManager.getAccessToken() != null) {
                    return@withLock true
                }
                // The refresh token may have been cleared while this caller waited for the lock;
                // then there is nothing to send.
                val refreshToken = tokenManager.getRefreshToken() ?: return@withLock false

                val response = apiService.refreshToken(refreshToken)

                if (response.isSuccessful && response.body()?.success == true) {
                    val refreshResponse = response.body()!!
                    // Save new tokens
                    tokenManager.saveTokens(
                        accessToken = refreshResponse.accessToken,
                        refreshToken = refreshResponse.refreshToken,
                        expiresIn = refreshResponse.expiresIn
                    )
                    true
                } else if (response.code() == 401 || response.code() == 403) {
                    // Only a 401 or 403 from the refresh call counts as a revoked session; tokens
                    // and the saved user are cleared, but cookies are not.
                    Log.w("AuthRepository", "Refresh rejected; signing out")
                    tokenManager.clearTokens()
                    sessionManager.clearSession()
                    false
                } else {
                    // Any other non-success reply, such as a 500, lets the caller continue on the
                    // existing session even though the access token was not renewed.
                    true
                }
            }
        } catch (e: Exception) {
            // Cancellation is passed on rather than read as a kept session.
            e.rethrowIfCancellation()
            Log.w("AuthRepository", "ensureFreshAccess failed; keeping session", e)
            // After an exception, the result reflects what is still stored; this is usually true,
            // since nothing was cleared.
            tokenManager.hasRefreshToken() || sessionManager.isLoggedIn()
        }
    }

    /**
     * Currently a no-op.
     */
    private suspend fun loadUserRoutes(userId: Int) {
    }

    /**
     * Refresh user info from server
     */
    suspend fun refreshUserInfo(): Result<User> {
        return try {
            val response = apiService.getCurrentUser()

            // A 2xx reply without a user is reported with a different message from a failed
            // status.
            if (response.isSuccessful && response.body() != null) {
                val userResponse = response.body()!!
                if (userResponse.user != null) {
                    // The fetched user replaces the stored one, so getCurrentUser returns it
                    // afterward.
                    sessionManager.saveUser(userResponse.user)
                    Result.success(userResponse.user)
                } else {
                    Result.failure(Exception("User not found in response"))
                }
            } else {
                Result.failure(Exception("Failed to get user info"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
