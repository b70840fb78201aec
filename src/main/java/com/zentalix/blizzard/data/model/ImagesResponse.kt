package com.zentalix.blizzard.data.model

import com.zentalix.blizzard.data.api.ListMeta

/**
 * data and meta both default to null, so read the images through items() rather than data.
 */
data class ImagesResponse(
    val success: Boolean,
    val data: List<ClientImage>? = null,
    val meta: ListMeta? = null
) {
    // Returns the images, or an empty list when none were sent.
    fun items(): List<ClientImage> = data ?: emptyList()
}
