package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * The coordinates are plain Doubles with no range check here. Every field has a default, so the
 * class has the no-argument constructor through which Gson keeps those defaults for missing keys.
 */
data class CrewLocation(
    @SerializedName("user_id")   val userId: Int = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    // Optional fields fall back to these defaults when not supplied.
    @SerializedName("seen_at")     val seenAt: String? = null,
    @SerializedName("age_seconds") val ageSeconds: Int = 0,
    @SerializedName("age_label")   val ageLabel: String = "",
    val initials: String = "?",
    @SerializedName("display_name") val displayName: String? = null,
    val source: String? = null,
)
