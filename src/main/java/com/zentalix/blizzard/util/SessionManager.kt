package com.zentalix.blizzard.util

import android.content.Context
import android.content.SharedPreferences
import com.zentalix.blizzard.data.model.User
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * SessionManager - Manages user session with permanent auto-login
 *
 * Session is only cleared through clearSession()
 * User data cached locally to survive app restarts and network outages
 */
@Singleton
class SessionManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val gson: Gson
) {
    /**
     * Session data lives in its own prefs file, separate from "blizzard_prefs".
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "blizzard_session_permanent",
        Context.MODE_PRIVATE
    )

    private val KEY_USER = "current_user"
    private val KEY_IS_LOGGED_IN = "is_logged_in"
    private val KEY_LOGIN_TIMESTAMP = "login_timestamp"

    /**
     * Save user session to cache - PERMANENT storage
     * Uses commit() for critical login data to ensure immediate persistence
     */
    fun saveUser(user: User) {
        val userJson = gson.toJson(user)
        val timestamp = System.currentTimeMillis()
        
        // Use commit() (synchronous) for critical login data to ensure immediate persistence
        // If commit fails, we retry
        var success = false
        var attempts = 0
        // commit() returns false when the write fails. Up to three attempts are made with 50 ms
        // between them, blocking the caller for roughly 150 ms plus disk time in the worst case.
        // An interrupt restores the flag and stops retrying, which can leave the user unsaved.
        while (!success && attempts < 3) {
            success = prefs
                .edit()
                .putString(KEY_USER, userJson)
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putLong(KEY_LOGIN_TIMESTAMP, timestamp)
                .commit() // Synchronous write for critical login data
            
            if (!success) {
                attempts++
                try {
                    Thread.sleep(50) // Brief delay before retry
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }
        
        if (success) {
            // Verify the write immediately
            val savedUserJson = prefs.getString(KEY_USER, null)
            val savedFlag = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
            // The read-back compares JSON strings exactly. On a mismatch the same three values are
            // queued again with apply().
            if (savedUserJson != userJson || !savedFlag) {
                // Retry with apply() as backup
                prefs
                    .edit()
                    .putString(KEY_USER, userJson)
                    .putBoolean(KEY_IS_LOGGED_IN, true)
                    .putLong(KEY_LOGIN_TIMESTAMP, timestamp)
                    .apply()
                
                // Read back after apply
                prefs.getString(KEY_USER, null)
                prefs.getBoolean(KEY_IS_LOGGED_IN, false)
            }
        }
    }

    /**
     * Restore session from cache - ALWAYS returns user if exists
     */
    fun getCurrentUser(): User? {
        val userJson = prefs.getString(KEY_USER, null) ?: return null
        return try {
            gson.fromJson(userJson, User::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Check if user has valid session - based on cached user data
     * If user data exists, consider them logged in (permanent session)
     */
    fun isLoggedIn(): Boolean {
        // Logged-in requires both the flag and user JSON that parses. A set flag with a missing or
        // unparseable user is written back as false synchronously.
        val isLoggedInFlag = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        val user = getCurrentUser()
        
        // Consider logged in if both flag and user data exist
        val result = isLoggedInFlag && user != null
        
        // If flag is true but no user data, clear the flag (corrupted state)
        if (isLoggedInFlag && user == null) {
            prefs.edit().putBoolean(KEY_IS_LOGGED_IN, false).commit()
            return false
        }
        
        return result
    }

    /**
     * Clear session
     */
    fun clearSession() {
        // Use commit() to ensure logout is immediate and persistent
        prefs.edit()
            .remove(KEY_USER)
            .remove(KEY_LOGIN_TIMESTAMP)
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .commit()
    }

    /**
     * Get login timestamp
     */
    fun getLoginTimestamp(): Long {
        // Returns 0 when no session has been saved, or after clearSession removed the timestamp.
        return prefs.getLong(KEY_LOGIN_TIMESTAMP, 0L)
    }

    /**
     * Get list of routes assigned to current user
     */
    fun getUserRoutes(): List<String> {
        val user = getCurrentUser() ?: return emptyList()
        // Splits only on a comma followed by a space. For example, "A, B, " gives [A, B], while
        // "A,B" stays a single entry.
        return user.assignedRoutes?.split(", ")?.filter { it.isNotBlank() } ?: emptyList()
    }

    /**
     * Check if user is SuperAdmin
     */
    fun isSuperAdmin(): Boolean {
        return getCurrentUser()?.role == "superadmin"
    }

    /**
     * Check if user is Office personnel (operators and above)
     * Including SuperAdmin account
     */
    fun isOffice(): Boolean {
        val officeRoles = listOf("operator", "admin", "superadmin")
        // Role checks are exact, case-sensitive matches. With no user the role is null, which is
        // not in the list, so the result is false.
        return getCurrentUser()?.role in officeRoles
    }

    /**
     * Check if current user has edit permissions
     * Only superadmin and admin can edit data
     */
    fun canEdit(): Boolean {
        val user = getCurrentUser() ?: return false
        return user.role == "superadmin" || user.role == "admin"
    }

    /**
     * Save last selected route for quick access across app UI.
     */
    fun saveLastSelectedRoute(route: String) {
        // This key is in the session file, so it holds a separate value from the same-named key in
        // PreferencesManager.
        prefs.edit().putString("last_selected_route", route).apply()
    }

    fun getLastSelectedRoute(): String? {
        return prefs.getString("last_selected_route", null)
    }
}
