/*
 * Holds the login reply, mapping snake_case token keys to camelCase properties through Gson names.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * Token fields are nullable, so a failed login can carry only success and message.
 */
data class LoginResponse(
    val success: Boolean,
    val message: String?,
    val user: User?,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("expires_in") val expiresIn: Int? = null
)
