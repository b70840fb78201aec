/*
 * Carries a user account as Gson maps it from snake_case JSON keys.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * isActive arrives as an Int, not a Boolean.
 */
data class User(
    val id: Int,
    val username: String,
    val email: String,
    @SerializedName("full_name")
    val fullName: String?,
    val role: String,
    @SerializedName("is_active")
    val isActive: Int,
    @SerializedName("assigned_routes")
    val assignedRoutes: String?
)
