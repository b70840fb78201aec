package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only userId, latitude and longitude are required. The coordinates are plain Doubles with no
 * range check here.
 */
data class CrewLocation(
    @SerializedName("user_id")   val userId: Int,
    val latitude: Double,
    val longitude: Double,
    // Optional fields fall back to these defaults when not supplied.
    @SerializedName("seen_at")     val seenAt: String? = null,
    @SerializedName("age_seconds") val ageSeconds: Int = 0,
    @SerializedName("age_label")   val ageLabel: String = "",
    val initials: String = "?",
    @SerializedName("display_name") val displayName: String? = null,
    val source: String? = null,
)
