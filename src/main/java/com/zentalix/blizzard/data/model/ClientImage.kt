/*
 * Describes one stored image of a client; Gson maps the snake_case keys, and only description is
 * declared nullable.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

data class ClientImage(
    val id: Int,
    @SerializedName("client_id") val clientId: Int,
    @SerializedName("image_path") val imagePath: String,
    @SerializedName("image_type") val imageType: String,
    val description: String?,
    @SerializedName("uploaded_at") val uploadedAt: String
)
