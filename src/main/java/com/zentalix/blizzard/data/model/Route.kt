/*
 * Holds one route's id, name, color, sort position, client count, organization and active flag,
 * with Gson mapping the snake_case JSON keys onto these properties.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * isActive is an Int flag with a default of 1 rather than a Boolean, and sortOrder and clientCount
 * default to 0.
 */
data class Route(
    val id: Int,
    // Read from `name`, with `route_name` accepted as an alternate key.
    @SerializedName(value = "name", alternate = ["route_name"])
    val routeName: String,
    val color: String? = null,
    @SerializedName("sort_order") val sortOrder: Int = 0,
    @SerializedName("client_count") val clientCount: Int = 0,
    @SerializedName("organization_id") val organizationId: Int? = null,
    @SerializedName("is_active") val isActive: Int? = 1
)
