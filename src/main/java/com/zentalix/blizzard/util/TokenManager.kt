/*
 * Stores the access token, refresh token and access-token expiry in encrypted shared preferences
 * protected by an AES-256-GCM master key. saveTokens and clearTokens change all three entries
 * together and write them with commit, which is synchronous. Readers either peek at the raw access
 * token or get it only while it is outside the expiry buffer. Being signed in depends only on a
 * non-blank refresh token, so an expired access token still counts as authenticated.
 */
package com.zentalix.blizzard.util

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TokenManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "blizzard_tokens",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private val KEY_ACCESS_TOKEN      = "access_token"
    private val KEY_REFRESH_TOKEN     = "refresh_token"
    private val KEY_TOKEN_EXPIRES_AT  = "token_expires_at"

    // Synchronise token refresh across concurrent callers
    val refreshLock = Any()

    fun saveTokens(accessToken: String, refreshToken: String, expiresIn: Int) {
        // Lifetimes under 120 seconds are raised to 120, so a new token outlasts the 60-second
        // buffer of isAccessTokenExpired. For example, expiresIn = 30 stores now + 120,000 ms.
        val expiresAt = System.currentTimeMillis() + (expiresIn.coerceAtLeast(120) * 1_000L)
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putLong(KEY_TOKEN_EXPIRES_AT, expiresAt)
            .commit()
    }

    /**
     * Raw access token even if expired.
     */
    fun peekAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getAccessToken(): String? {
        val token = peekAccessToken() ?: return null
        // Returns null rather than the stale value once the stored expiry minus 60 seconds has
        // passed; peekAccessToken still returns it.
        return if (isAccessTokenExpired()) null else token
    }

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    fun hasRefreshToken(): Boolean = !getRefreshToken().isNullOrBlank()

    fun isAccessTokenExpired(): Boolean {
        // A missing expiry reads as 0 and counts as expired; for example, expiresAt = 1,000,000 is
        // treated as expired from now = 940,000 onward.
        val expiresAt = prefs.getLong(KEY_TOKEN_EXPIRES_AT, 0L)
        // 60-second buffer before the stored expiry
        return expiresAt <= 0L || System.currentTimeMillis() >= (expiresAt - 60_000L)
    }

    /**
     * Removes all three entries in one edit; afterwards isAuthenticated reports false and
     * getAccessToken returns null.
     */
    fun clearTokens() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_TOKEN_EXPIRES_AT)
            .commit()
    }

    // True when a refresh token is stored.
    fun isAuthenticated(): Boolean = hasRefreshToken()
}
