/*
 * Carries a success flag and an optional, possibly null, message.
 */
package com.zentalix.blizzard.data.model

data class ApiResponse(
    val success: Boolean,
    val message: String?
)
