/*
 * Describes one service line within a work order, with snake_case JSON keys mapped by Gson.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * serviceType is the only non-null field; completionPct defaults to 100 and quantity to 1.0 when
 * constructed in Kotlin without them.
 */
data class WorkOrderService(
    val id: Long?,
    @SerializedName("work_order_id") val workOrderId: Long?,
    @SerializedName("service_id") val serviceId: Int?,
    @SerializedName("site_service_id") val siteServiceId: Int? = null, // If linking to site-specific service
    @SerializedName("service_type") val serviceType: String,
    val amount: Double?,
    val notes: String?,
    @SerializedName("completion_pct") val completionPct: Int? = 100,
    val quantity: Double? = 1.0
)
