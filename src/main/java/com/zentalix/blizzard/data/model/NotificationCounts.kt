/*
 * Maps the notification-count reply; the unread_messages key fills newMessages despite the
 * differing name.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin code can build an all-zero instance.
 */
data class NotificationCounts(
    val success: Boolean = true,
    @SerializedName("unread_messages") val newMessages: Int = 0,
    @SerializedName("pending_service_requests") val pendingServiceRequests: Int = 0,
    @SerializedName("total_notifications") val totalNotifications: Int = 0
)
